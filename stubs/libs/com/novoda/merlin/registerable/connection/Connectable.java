// Stand-in for the Merlin connectivity library (not served by the registry): only what this app calls.
package com.novoda.merlin.registerable.connection;

public interface Connectable {
    void onConnect();
}
