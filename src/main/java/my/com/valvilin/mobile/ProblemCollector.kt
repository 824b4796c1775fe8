/*
 * Routes errors published through Graph.problem to the model's handler, gated by the model's
 * active flag.
 */
package my.com.valvilin.mobile

import kotlinx.coroutines.flow.FlowCollector
import my.com.valvilin.mobile.rules.CallScreenRules

// Takes a pending problem when the rules allow it, clearing it before handling.
internal class ProblemCollector(private val model: AppViewModel) : FlowCollector<Exception?> {
    override suspend fun emit(value: Exception?) { val problem = value ?: return
        // When the rules refuse, the problem is left pending in Graph.problem.
        if (!CallScreenRules.takesProblem(model.active())) return
        // The pending value no longer holds this problem while handle runs.
        Graph.problem.value = null
        model.handle(problem)
    }
}
