package org.telegram.tgnet.tl;

/** Account types; here, the SIM binding diagnostics. */
public class TL_account {

    /** One SIM subscription; flags bit 1 marks slot_index as set, bit 2 sim_state. */
    public static class inputSimBindDiagnosticSubscription {
        public int flags;
        public int subscription_id;
        public int slot_index;
        public int sim_state;
        public String home_mcc_mnc;
    }
}
