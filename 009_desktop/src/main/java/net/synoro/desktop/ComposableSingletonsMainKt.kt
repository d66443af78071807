package net.synoro.desktop

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.window.ApplicationScope

/**
 * Composable lambda instances for Desktop (JVM) platform.
 */
@Suppress("UNCHECKED_CAST")
public object `ComposableSingletons$MainKt` {
  private val lambda_105282779: Function2<Composer, Int, Unit> =
    composableLambdaInstance(
      105282779,
      false,
      Lambda105282779Instance,
    ) as Function2<Composer, Int, Unit>

  /**
   * The Int key passed to composableLambdaInstance is the group key Compose uses to identify this
   * lambda across recompositions; it must match the key the lambda body was built with.
   */
  private val lambda_neg1716502802: Function3<ApplicationScope, Composer, Int, Unit> =
    composableLambdaInstance(
      -1716502802,
      false,
      Lambda1716502802Instance,
    ) as Function3<ApplicationScope, Composer, Int, Unit>

  internal val lambda_105282779Desktop: Function2<Composer, Int, Unit>
    @JvmName("getLambda\$105282779\$desktopApp")
    get() = lambda_105282779

  internal val lambda_neg1716502802Desktop: Function3<ApplicationScope, Composer, Int, Unit>
    @JvmName("getLambda\$_1716502802\$desktopApp")
    get() = lambda_neg1716502802
}
