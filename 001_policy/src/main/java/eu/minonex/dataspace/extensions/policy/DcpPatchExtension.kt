/*
 * Registers JsonWebSignature2020 proof support, a fixed list of trusted issuer DIDs, a scope
 * mapping for four request policy contexts, and a JSON value transformer, all during startup.
 * Every registration goes into a service injected into the lateinit fields below. The runtime must
 * fill those fields before calling initialize, because Kotlin throws on reading an unset lateinit
 * property. The suite and the transformer both build on the "json-ld" mapper from TypeManager.
 */
package eu.minonex.dataspace.extensions.policy

import org.eclipse.edc.iam.identitytrust.spi.verification.SignatureSuiteRegistry
import org.eclipse.edc.iam.verifiablecredentials.spi.model.Issuer
import org.eclipse.edc.iam.verifiablecredentials.spi.validation.TrustedIssuerRegistry
import org.eclipse.edc.policy.context.request.spi.RequestCatalogPolicyContext
import org.eclipse.edc.policy.context.request.spi.RequestContractNegotiationPolicyContext
import org.eclipse.edc.policy.context.request.spi.RequestTransferProcessPolicyContext
import org.eclipse.edc.policy.context.request.spi.RequestVersionPolicyContext
import org.eclipse.edc.policy.engine.spi.PolicyEngine
import org.eclipse.edc.runtime.metamodel.annotation.Extension
import org.eclipse.edc.runtime.metamodel.annotation.Inject
import org.eclipse.edc.security.signature.jws2020.Jws2020SignatureSuite
import org.eclipse.edc.spi.monitor.Monitor
import org.eclipse.edc.spi.system.ServiceExtension
import org.eclipse.edc.spi.system.ServiceExtensionContext
import org.eclipse.edc.spi.types.TypeManager
import org.eclipse.edc.transform.spi.TypeTransformerRegistry
import org.eclipse.edc.transform.transformer.edc.to.JsonValueToGenericTypeTransformer

/**
 * Extension that registers the JsonWebSignature2020 signature suite, a set of trusted issuers,
 * the MembershipCredential scope mapping for the request policy contexts and a JSON value transformer.
 */
@Extension(DcpPatchExtension.NAME)
class DcpPatchExtension : ServiceExtension {

    companion object {

        const val NAME = "DcpPatchExtension"
    }

    /**
     * Each injected registry is only written to here, during initialize, and is never read back.
     */
    @Inject
    private lateinit var typeManager: TypeManager

    @Inject
    private lateinit var policyEngine: PolicyEngine

    @Inject
    private lateinit var signatureSuiteRegistry: SignatureSuiteRegistry

    @Inject
    private lateinit var trustedIssuerRegistry: TrustedIssuerRegistry

    @Inject
    private lateinit var typeTransformerRegistry: TypeTransformerRegistry

    override fun initialize(context: ServiceExtensionContext) {
        val monitor = context.monitor
        monitor.info("initializing DcpPatchExtension ...")

        // Add the JWS2020 signature suite to the registry that checks for supported suites during VC verification,
        // so that VCs signed with JsonWebSignature2020 can be verified.
        val suite = Jws2020SignatureSuite(typeManager.getMapper("json-ld"))
        // The string key is the proof type name, and the Jws2020 suite handles credentials whose
        // proofs carry that name.
        signatureSuiteRegistry.register("JsonWebSignature2020", suite)

        val defaultIssuerId = "did:web:dataspace-issuer"
        registerAndLogIssuer(defaultIssuerId, monitor)
        // In did:web, a port's colon is percent-encoded as %3A, so this DID resolves against
        // localhost port 9876.
        registerAndLogIssuer("did:web:localhost%3A9876", monitor)
        registerAndLogIssuer("did:web:localhost%3A10100", monitor)

        registerAndLogIssuer("did:web:issuer-local.dev.example:did", monitor)
        registerAndLogIssuer("did:web:issuer.staging.example:did", monitor)

        registerAndLogIssuer("did:web:issuer.sandbox-data.space:did", monitor)
        registerAndLogIssuer("did:web:compliance.sandbox-data.space", monitor)
        registerAndLogIssuer("did:web:notary.sandbox-data.space", monitor)

        // Registering DID for vc-jwt.io
        registerAndLogIssuer("did:web:vc-jwt.io:api", monitor)

        // Map the MembershipCredential read scope for all request policy contexts.
        val contextMappingFunction = DefaultScopeMappingFunction(setOf("org.eclipse.edc.vc.type:MembershipCredential:read"))

        // Post-validators are registered per context class, so each of the four request contexts
        // needs its own call. All four lambdas forward to the same contextMappingFunction
        // instance, so they share one scope set. Changing that set changes the scope for catalog,
        // negotiation, transfer and version requests together.
        policyEngine.registerPostValidator(RequestCatalogPolicyContext::class.java) { policy, policyContext -> contextMappingFunction.apply(policy, policyContext) }
        policyEngine.registerPostValidator(RequestContractNegotiationPolicyContext::class.java) { policy, policyContext -> contextMappingFunction.apply(policy, policyContext) }
        policyEngine.registerPostValidator(RequestTransferProcessPolicyContext::class.java) { policy, policyContext -> contextMappingFunction.apply(policy, policyContext) }
        policyEngine.registerPostValidator(RequestVersionPolicyContext::class.java) { policy, policyContext -> contextMappingFunction.apply(policy, policyContext) }

        // Uses the same "json-ld" mapper as the signature suite above.
        typeTransformerRegistry.register(JsonValueToGenericTypeTransformer(typeManager, "json-ld"))

        monitor.info("initializing DcpPatchExtension finished.")
    }

    private fun registerAndLogIssuer(issuerId: String, monitor: Monitor) {
        // The empty map gives the issuer no extra properties. "*" is the credential type argument,
        // here a wildcard, so the issuer is trusted for any credential type.
        trustedIssuerRegistry.register(Issuer(issuerId, emptyMap()), "*")
        monitor.info("Trusted issuer '$issuerId' registered.")
    }
}
