package eu.minonex.dataspace.extensions.policy

import org.eclipse.edc.policy.context.request.spi.RequestPolicyContext
import org.eclipse.edc.policy.model.Policy

/**
 * Policy post-validator function that adds a fixed set of scopes to the request scope of a request policy context.
 */
class DefaultScopeMappingFunction(private val scopes: Set<String>) {

    fun apply(policy: Policy, policyContext: RequestPolicyContext): Boolean {
        scopes.forEach { policyContext.requestScopeBuilder().scope(it) }
        return true
    }
}
