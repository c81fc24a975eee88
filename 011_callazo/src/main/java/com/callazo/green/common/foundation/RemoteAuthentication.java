package com.callazo.green.common.foundation;

/**
 * Checks a user's credentials against a remote service and reports the privileges it grants.
 */
public interface RemoteAuthentication {
    void initialize() throws Exception;

    /**
     * The two overloads differ only in the timeout passed; its unit is up to the implementation.
     */
    Result authenticate(String userName, String password, String authenticationType) throws Exception;

    Result authenticate(String userName, String password, String authenticationType, int timeout) throws Exception;

    /**
     * The service's answer: the user, how it was authenticated and the authorizations granted.
     */
    class Result {
        private final String userName;
        private final String authenticationType;
        private final String privateAuthorization;
        private final String publicAuthorization;

        /**
         * All four values are stored as given, null included. With no setters, a Result never
         * changes once built.
         */
        public Result(String userName, String authenticationType, String privateAuthorization, String publicAuthorization) {
            this.userName = userName;
            this.authenticationType = authenticationType;
            this.privateAuthorization = privateAuthorization;
            this.publicAuthorization = publicAuthorization;
        }

        public String getUserName() {
            return userName;
        }

        public String getAuthenticationType() {
            return authenticationType;
        }

        public String getPrivateAuthorization() {
            return privateAuthorization;
        }

        public String getPublicAuthorization() {
            // The private and public authorizations are kept apart, and each getter returns its
            // own field.
            return publicAuthorization;
        }
    }
}
