package com.dordania.whotking.resources;

/**
 * <p>
 * This class groups the resource identifier classes used by the code of this
 * project.
 * </p>
 * <p>
 * The class is declared final and its constructor is declared private so it
 * cannot be subclassed or instantiated. Each nested resource category class is
 * declared final and its constructor is declared private so it cannot be
 * subclassed or instantiated.
 * </p>
 */
public final class R {
    /**
     * <p>
     * The constructor is private so this resource-id holder cannot be
     * instantiated.
     * </p>
     */
    private R() {}

    /**
     * <p>
     * This class groups the xml resource identifiers used by the code of this
     * project.
     * </p>
     */
    public static final class xml {
        /**
         * <p>
         * The constructor is private so this xml id holder cannot be
         * instantiated.
         * </p>
         */
        private xml() {}

        /**
         * <p>
         * This identifies the {@code network_security_config} xml resource.
         * </p>
         */
        public static final int network_security_config = 2131755010;
    }
}
