package store.billing;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app stores' billing services (Google Play's and Amazon's), which can't be
 * reached here. Nothing is owned and every purchase ends unpaid; only a test's own call to
 * setOwnedForTest marks a product owned.
 */
public class StoreBilling {

    public static final String GOOGLE_PLAY = "google_play", AMAZON = "amazon";

    private static final Set<String> owned = new HashSet<>();
    private final String store;

    public StoreBilling(String store) {
        this.store = store;
    }

    public boolean isOwned(String product) {
        return owned.contains(store + "/" + product);
    }

    /**
     * Asks the store to buy the product; true when it is paid for. No payment goes through here.
     */
    public boolean purchase(String product) {
        return isOwned(product);
    }

    public static void setOwnedForTest(String store, String product, boolean is_owned) {
        if (is_owned) {
            owned.add(store + "/" + product);
        } else {
            owned.remove(store + "/" + product);
        }
    }
}
