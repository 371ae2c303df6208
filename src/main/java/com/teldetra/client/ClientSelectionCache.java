/*
 * Holds the client's copy of the selection database, replaced as a whole each time the server
 * syncs. Any parse failure resets it to an empty database.
 */
package com.teldetra.client;

import com.teldetra.data.DiagramDataCodec;
import com.teldetra.data.SelectionDatabase;

public final class ClientSelectionCache {
    /**
     * Starts empty so readers get a database before the first sync arrives.
     */
    private static SelectionDatabase database = new SelectionDatabase();

    private ClientSelectionCache() {
    }

    public static SelectionDatabase database() {
        return database;
    }

    public static void update(String json) {
        try {
            // The whole reference is swapped rather than merged, so entries missing from the new
            // JSON disappear.
            database = DiagramDataCodec.databaseFromJson(json);
        } catch (RuntimeException exception) {
            database = new SelectionDatabase();
        }
    }

}
