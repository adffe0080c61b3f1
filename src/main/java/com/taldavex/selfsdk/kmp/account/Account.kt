/*
 * Exposes a native account engine to Kotlin: every member except destroyAccount and finalize is an
 * external method implemented in the loaded native library, and the object itself holds only a
 * native handle. The companion initializer loads the libraries before any instance exists, so
 * initialize() can fill ptr while an Account is being constructed. Long-running operations report
 * through onCompletion callbacks that carry a SelfStatus and a nullable result. Lookups, key
 * creation and storage return their results directly. Teardown goes through destroyAccount, which
 * finalize also reaches when the object is collected.
 */
package com.taldavex.selfsdk.kmp.account

import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.Address
import com.taldavex.selfsdk.kmp.credential.Credential
import com.taldavex.selfsdk.kmp.credential.Exchange
import com.taldavex.selfsdk.kmp.credential.License
import com.taldavex.selfsdk.kmp.credential.Presentation
import com.taldavex.selfsdk.kmp.credential.TrustedIssuerRegistry
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation
import com.taldavex.selfsdk.kmp.crypto.KeyPackage
import com.taldavex.selfsdk.kmp.crypto.Welcome
import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.event.Commit
import com.taldavex.selfsdk.kmp.event.Integrity
import com.taldavex.selfsdk.kmp.event.Message
import com.taldavex.selfsdk.kmp.event.Notification
import com.taldavex.selfsdk.kmp.event.Proposal
import com.taldavex.selfsdk.kmp.event.Reference
import com.taldavex.selfsdk.kmp.identity.Document
import com.taldavex.selfsdk.kmp.identity.Operation
import com.taldavex.selfsdk.kmp.identity.RoleSet
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.keypair.exchange.PublicKey as ExchangePublicKey
import com.taldavex.selfsdk.kmp.message.Content
import com.taldavex.selfsdk.kmp.message.ContentSummary
import com.taldavex.selfsdk.kmp.platform.Attestation
import com.taldavex.selfsdk.kmp.platform.Push
import com.taldavex.selfsdk.kmp.token.Token

class Account {
    /**
     * Filled by the companion's initialize() at construction and set to 0 by destroyAccount. No
     * external method takes it as an argument, because each instance method is handed the Account
     * itself.
     */
    private var ptr: Long = initialize() // Pointer to the native account

    /**
     * The result is delivered through onCompletion rather than returned; both forAddress and the
     * resulting Token may be null.
     */
    external fun register(
        forAddress: PublicKey?,
        onCompletion: (
            error: SelfStatus,
            registration: Token?
        ) -> Unit
    )
    external fun keychainSigningCreate(): PublicKey
    /**
     * Returns the exchange key type, imported as ExchangePublicKey because the signing and
     * exchange packages both name their key class PublicKey.
     */
    external fun keychainExchangeCreate(): ExchangePublicKey
    /**
     * Narrows the associated signing keys by a RoleSet, while keychainSigningAssociatedTo below
     * takes only the address.
     */
    external fun keychainSigningAssociatedWith(
        address: PublicKey,
        roles: RoleSet
    ): Array<PublicKey>
    external fun keychainSigningAssociatedTo(address: PublicKey): Array<PublicKey>
    external fun identityList(): Array<PublicKey>
    /**
     * The resolved Document arrives in the callback and is nullable, so check the status before
     * using it.
     */
    external fun identityResolve(
        address: PublicKey,
        onCompletion: (
            error: SelfStatus,
            document: Document?
        ) -> Unit
    )
    external fun identityExecute(
        operation: Operation,
        onCompletion: (
            error: SelfStatus
        ) -> Unit
    )
    /**
     * Takes the same Operation type as identityExecute, but it has no callback and no return
     * value.
     */
    external fun identitySign(operation: Operation)
    /**
     * Returns a VerifiableCredential of the same type that credentialStore and the lookup methods
     * below accept.
     */
    external fun credentialIssue(credential: Credential): VerifiableCredential
    external fun credentialStore(verifiableCredential: VerifiableCredential)
    /**
     * Takes no filter, unlike the ByIssuer, ByBearer, ByCredentialType and ByCredentialHash
     * variants, which each filter on one key.
     */
    external fun credentialLookup(): Array<VerifiableCredential>
    external fun credentialLookupByIssuer(issuer: PublicKey): Array<VerifiableCredential>
    external fun credentialLookupByBearer(bearer: PublicKey): Array<VerifiableCredential>
    external fun credentialLookupByCredentialType(credentialType: Array<String>): Array<VerifiableCredential>
    external fun credentialLookupByCredentialHash(credentialHash: ByteArray): Array<VerifiableCredential>
    external fun credentialSharedWithAddress(withAddress: PublicKey): Array<VerifiableCredential>
    external fun credentialSharedWithAddressByCredentialType(
        withAddress: PublicKey,
        credentialType: Array<String>
    ): Array<VerifiableCredential>
    /**
     * Checks the presentations against the trusted issuer registry for the given Address; the
     * credentials array in the callback is nullable.
     */
    external fun credentialGraphValidFor(
        address: Address,
        registry: TrustedIssuerRegistry,
        presentations: Array<VerifiablePresentation>,
        onCompletion: (
            error: SelfStatus,
            credentials: Array<VerifiableCredential>?
        ) -> Unit
    )
    /**
     * underLicense is optional, and the entries it records are read back through the
     * credentialExchangeLog methods.
     */
    external fun credentialExchangeTrack(
        withAddress: PublicKey,
        verifiableCredential: VerifiableCredential,
        underLicense: License?
    )
    external fun credentialExchangeLog(): Array<Exchange>
    external fun credentialExchangeLogWithAddress(withAddress: PublicKey): Array<Exchange>
    external fun credentialExchangeLogCredential(verifiableCredential: VerifiableCredential): Array<Exchange>
    external fun presentationIssue(presentation: Presentation): VerifiablePresentation
    external fun presentationStore(verifiablePresentation: VerifiablePresentation)
    external fun presentationSign(verifiablePresentation: VerifiablePresentation)
    /**
     * Takes three separate addresses (from, to and for) along with the token.
     */
    external fun tokenStore(
        fromAddress: PublicKey,
        toAddress: PublicKey,
        forAddress: PublicKey,
        token: Token
    )
    /**
     * objectStore and objectRetrieve work synchronously and look objects up by a ByteArray id;
     * upload and download report through callbacks.
     */
    external fun objectStore(binaryObject: BinaryObject)
    external fun objectRetrieve(objectId: ByteArray): BinaryObject
    /**
     * persistLocally selects whether the uploaded object is also kept in local storage.
     */
    external fun objectUpload(
        binaryObject: BinaryObject,
        persistLocally: Boolean,
        onCompletion: (
            error: SelfStatus
        ) -> Unit
    )
    external fun objectDownload(
        binaryObject: BinaryObject,
        onCompletion: (
            error: SelfStatus,
            resultObject: BinaryObject?
        ) -> Unit
    )
    /**
     * The default of 0 lets callers omit expires. The opened inbox's address arrives in the
     * callback, and inboxClose takes that address.
     */
    external fun inboxOpen(
        expires: Long = 0,
        onCompletion: (
            error: SelfStatus,
            address: PublicKey?
        ) -> Unit
    )
    external fun inboxClose(
        address: PublicKey,
        onCompletion: (
            error: SelfStatus
        ) -> Unit
    )
    external fun connectionNegotiate(
        asAddress: PublicKey,
        withAddress: PublicKey,
        expires: Long,
        onCompletion: (
            error: SelfStatus
        ) -> Unit
    )
    /**
     * Returns a KeyPackage synchronously, which is the type connectionEstablish consumes.
     */
    external fun connectionNegotiateOutOfBand(
        asAddress: PublicKey,
        expires: Long
    ): KeyPackage
    external fun connectionEstablish(
        asAddress: PublicKey,
        keyPackage: KeyPackage,
        onCompletion: (
            error: SelfStatus,
            address: PublicKey?
        ) -> Unit
    )
    /**
     * Takes a Welcome instead of a KeyPackage and, like connectionEstablish, reports the resulting
     * address through the callback.
     */
    external fun connectionAccept(
        asAddress: PublicKey,
        welcome: Welcome,
        onCompletion: (
            error: SelfStatus,
            address: PublicKey?
        ) -> Unit
    )
    /**
     * Creating a backup needs an Account instance, but backupKeyRestore lives in the companion so
     * it can run without one.
     */
    external fun backupKeyCreate(
        presentation: VerifiablePresentation,
        encryptionKey: ByteArray,
        onCompletion: (
            error: SelfStatus
        ) -> Unit
    )
    /**
     * response is nullable, but results is always a non-null map in the callback signature.
     */
    external fun documentScan(
        documentImage: BinaryObject,
        onCompletion: (
            error: SelfStatus,
            response: String?,
            results: Map<String, String>
        ) -> Unit
    )
    external fun groupMemberAs(groupAddress: PublicKey): PublicKey
    /**
     * May return null, whereas groupMemberAs always returns a key.
     */
    external fun groupWith(address: PublicKey): PublicKey?
    external fun messageSend(
        toAddress: PublicKey,
        content: Content
    ): SelfStatus
    /**
     * Reports through a callback, unlike messageSend above, which returns its SelfStatus directly.
     */
    external fun notificationSend(
        toAddress: PublicKey,
        contentSummary: ContentSummary,
        onCompletion: (
            error: SelfStatus
        ) -> Unit
    )

    /**
     * Returns a status synchronously, while connection changes later reach onConnect and
     * onDisconnect. The KeyPackage and Welcome event types are fully qualified because their short
     * names refer to the crypto imports. onIntegrity may be null as a whole.
     */
    external fun configure(
        storagePath: String,
        storageKey: ByteArray,
        rpcEndpoint: String,
        objectEndpoint: String,
        messageEndpoint: String,
        logLevel: LogLevel,
        onConnect: () -> Unit,
        onDisconnect: (
            error: SelfStatus
        ) -> Unit,
        onAcknowledgement: (
            reference: Reference
        ) -> Unit,
        onError: (
            reference: Reference,
            status: SelfStatus
        ) -> Unit,
        onCommit: (
            event: Commit
        ) -> Unit,
        onKeyPackage: (
            event: com.taldavex.selfsdk.kmp.event.KeyPackage
        ) -> Unit,
        onMessage: (
            event: Message
        ) -> Unit,
        onProposal: (
            event: Proposal
        ) -> Unit,
        onWelcome: (
            event: com.taldavex.selfsdk.kmp.event.Welcome
        ) -> Unit,
        onIntegrity: ((
            event: Integrity
        ) -> Attestation?)?
    ): SelfStatus

    private external fun destroy()
    /**
     * Releases the native account and then zeroes ptr.
     */
    fun destroyAccount() {
        destroy()
        ptr = 0
    }

    /**
     * Runs even after an explicit destroyAccount, so destroy() is then called a second time while
     * ptr is 0.
     */
    protected fun finalize() {
        println("account finalizer invoked")
        destroyAccount()
    }

    external fun tokenIssuePush(
        forAddress: PublicKey,
        providerAddress: ExchangePublicKey,
        pushCredential: Push,
        delegatable: Boolean
    ): Token

    /**
     * Returns a Notification built from the payload string for the given exchange key.
     */
    external fun notificationReceive(forAddress: ExchangePublicKey, notificationPayload: String): Notification

    companion object {
        /**
         * Runs once on first use of the class, before initialize() or any external method can be
         * called.
         */
        init {
            System.loadLibrary("c")
            System.loadLibrary("log")
            System.loadLibrary("m")
            System.loadLibrary("stdc++")
            System.loadLibrary("self")
        }

        /**
         * Lives in the companion so the ptr field initializer can call it before the instance is
         * fully built.
         */
        external fun initialize(): Long
        /**
         * Restores from backup and restore images without an Account. The encryption key and the
         * recovered credentials arrive nullable in onCompletion.
         */
        external fun backupKeyRestore(
            rpcEndpoint: String,
            objectEndpoint: String,
            presentation: VerifiablePresentation,
            backupImage: BinaryObject,
            restoreImage: BinaryObject,
            onIntegrity: (onIntegrityEvent: Integrity) -> Attestation?,
            onCompletion: (
                error: SelfStatus,
                encryptionKey: ByteArray?,
                credentials: Array<VerifiableCredential>?
            ) -> Unit
        )
    }
}
