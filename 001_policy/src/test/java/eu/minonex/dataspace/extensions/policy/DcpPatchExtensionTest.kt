/*
 * Boots one shared runtime before any test runs, setting the configuration it needs first, then
 * checks three behaviours through services looked up from that runtime: which issuers are trusted,
 * which scopes policy evaluation adds for request contexts, and how a JSON object is transformed.
 * Each test only reads services, so tests can share the booted instance in any order.
 */
package eu.minonex.dataspace.extensions.policy

import jakarta.json.Json
import org.eclipse.edc.boot.system.runtime.BaseRuntime
import org.eclipse.edc.iam.verifiablecredentials.spi.model.Issuer
import org.eclipse.edc.iam.verifiablecredentials.spi.validation.TrustedIssuerRegistry
import org.eclipse.edc.policy.context.request.spi.RequestCatalogPolicyContext
import org.eclipse.edc.policy.context.request.spi.RequestContractNegotiationPolicyContext
import org.eclipse.edc.policy.context.request.spi.RequestTransferProcessPolicyContext
import org.eclipse.edc.policy.context.request.spi.RequestVersionPolicyContext
import org.eclipse.edc.policy.engine.spi.PolicyEngine
import org.eclipse.edc.policy.model.Policy
import org.eclipse.edc.spi.iam.RequestContext
import org.eclipse.edc.spi.iam.RequestScope
import org.eclipse.edc.transform.spi.TypeTransformerRegistry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * Boots EDC's own runtime, which loads the extension, and checks it through the runtime's services.
 */
class DcpPatchExtensionTest {

    private class TestRuntime : BaseRuntime() {
        /**
         * Gives the tests a typed lookup into the runtime's service context.
         */
        fun <T> service(type: Class<T>): T = context.getService(type)
    }

    companion object {

        private val runtime = TestRuntime()

        @JvmStatic
        @BeforeAll
        fun boot() {
            // These must be system properties set before boot so the runtime's configuration
            // already contains them when extensions start.
            mapOf("edc.iam.issuer.id" to "did:web:test", "edc.iam.sts.oauth.token.url" to "http://localhost/token",
                "edc.iam.sts.oauth.client.id" to "test", "edc.iam.sts.oauth.client.secret.alias" to "test").forEach(System::setProperty)
            runtime.boot(false)
        }
    }

    @Test
    fun listedIssuersAreTrustedForEveryType() {
        val registry = runtime.service(TrustedIssuerRegistry::class.java)
        // The listed issuer must map to exactly the wildcard set, meaning every credential type.
        assertEquals(setOf("*"), registry.getSupportedTypes(Issuer("did:web:vc-jwt.io:api", emptyMap())))
        // An issuer that is not listed gets an empty set rather than the wildcard.
        assertTrue(registry.getSupportedTypes(Issuer("did:web:unknown", emptyMap())).isEmpty())
    }

    @Test
    fun requestPolicyContextsGetMembershipScope() {
        val policyEngine = runtime.service(PolicyEngine::class.java)
        val contexts = listOf(::RequestCatalogPolicyContext, ::RequestContractNegotiationPolicyContext,
            ::RequestTransferProcessPolicyContext, ::RequestVersionPolicyContext)
        for (create in contexts) {
            // A fresh builder per context, seeded with "existing", shows the mapped scope is added
            // alongside earlier scopes rather than replacing them.
            val scopes = RequestScope.Builder.newInstance().scope("existing")
            // The policy has no rules, so the changed scopes must come from a function the engine
            // runs for this context type, not from a rule.
            assertTrue(policyEngine.evaluate(Policy.Builder.newInstance().build(), create(RequestContext.Builder.newInstance().build(), scopes)).succeeded())
            assertEquals(setOf("existing", "org.eclipse.edc.vc.type:MembershipCredential:read"), scopes.build().scopes)
        }
    }

    @Test
    fun jsonObjectTransformsIntoMap() {
        val json = Json.createObjectBuilder().add("name", "value").build()
        // Transforming to Any yields a plain Kotlin map of the object's entries.
        assertEquals(mapOf("name" to "value"), runtime.service(TypeTransformerRegistry::class.java).transform(json, Any::class.java).content)
    }
}
