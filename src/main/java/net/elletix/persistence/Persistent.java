package net.elletix.persistence;

/**
 * Dieses Interface müssen alle Klassen implementieren, deren Implementation in Interface-Datentypen
 * gecastet werden soll
 * 
 * Bsp.: {@link java.util.ArrayList} implementiert dieses Interface nicht, also ist sein Einsatz nicht
 * transparent möglich. Ein Einsatz ist aber über {@link Persistent}-Objekte, die vom Typ {@link
 * java.util.List} sind, möglich, da zu einem jeden Zeitpunkt persistent modelliert werden kann, welche
 * Objektreferenzen das Objekt hält und von welchen internen Objekten es abhängt
 */
public interface Persistent {

    // Marker-Interface
}
