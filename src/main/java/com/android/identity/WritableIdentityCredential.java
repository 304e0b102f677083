package com.android.identity;

import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * An in-progress credential used when provisioning.
 *
 * <p>The credential data is written into the instance via the {@link #personalize} method.
 */
public abstract class WritableIdentityCredential {

    /**
     * Protected so that only subclasses create instances, and each subclass supplies the
     * certificate chain and the personalization.
     */
    protected WritableIdentityCredential() {
    }

    /**
     * Gets the certificate chain for the credential key.
     *
     * @param challenge the challenge to use.
     * @return the X.509 certificates of the chain.
     */
    public abstract Collection<X509Certificate> getCredentialKeyCertificateChain(
            byte[] challenge);

    /**
     * Personalizes the credential with the given data.
     *
     * @param personalizationData The {@link PersonalizationData} instance holding
     *                            namespaces and data elements to write.
     * @return The data produced by personalizing the credential.
     */
    public abstract byte[] personalize(PersonalizationData personalizationData);
}
