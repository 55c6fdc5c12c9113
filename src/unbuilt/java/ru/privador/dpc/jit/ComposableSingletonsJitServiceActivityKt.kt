/*
 * Creates eleven composable lambda wrappers when this object is first accessed, so callers reuse
 * the same instances rather than building new ones on each composition. Each wraps a block object
 * under a fixed integer key with tracked set to false. Eight take one argument plus the Composer
 * and an Int of change flags. lambda_5, lambda_9 and lambda_11 take only the Composer and the
 * flags.
 */
package ru.privador.dpc.jit

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Holds the shared composable lambda instances used by the JIT service screen.
internal object ComposableSingletonsJitServiceActivityKt {
  /**
   * The key identifies this lambda's group in the composition, so it must stay stable and
   * distinct; all eleven keys here differ.
   */
  internal val lambda_1: Function3<Any?, Composer, Int, Any?> =
      composableLambdaInstance(
          key = -672459502,
          tracked = false,
          block = ComposableSingletonsJitServiceActivityKtClosure,
      )

  /**
   * tracked = false stops the wrapper from recording recompose scopes for later invalidation,
   * since each val is assigned once and its block never changes.
   */
  internal val lambda_2: Function3<Any?, Composer, Int, Any?> =
      composableLambdaInstance(
          key = -452861078,
          tracked = false,
          block = ComposableSingletonsJitServiceActivityKtClosure4,
      )

  internal val lambda_3: Function3<Any?, Composer, Int, Any?> =
      composableLambdaInstance(
          key = -2013127882,
          tracked = false,
          block = ComposableSingletonsJitServiceActivityKtClosure5,
      )

  internal val lambda_4: Function3<Any?, Composer, Int, Any?> =
      composableLambdaInstance(
          key = 921720583,
          tracked = false,
          block = ComposableSingletonsJitServiceActivityKtClosure6,
      )

  /**
   * Unlike the Function3 entries, this one is invoked with no argument of its own.
   */
  internal val lambda_5: Function2<Composer, Int, Any?> =
      composableLambdaInstance(
          key = 1112135089,
          tracked = false,
          block = ComposableSingletonsJitServiceActivityKtClosure7,
      )

  internal val lambda_6: Function3<Any?, Composer, Int, Any?> =
      composableLambdaInstance(
          key = 689055119,
          tracked = false,
          block = ComposableSingletonsJitServiceActivityKtClosure8,
      )

  /**
   * The block here is SendButtonLabel, wrapped the same way as the numbered closures.
   */
  internal val lambda_7: Function3<Any?, Composer, Int, Any?> =
      composableLambdaInstance(
          key = -1243812038,
          tracked = false,
          block = SendButtonLabel,
      )

  internal val lambda_8: Function3<Any?, Composer, Int, Any?> =
      composableLambdaInstance(
          key = 1691036427,
          tracked = false,
          block = ComposableSingletonsJitServiceActivityKtClosure10,
      )

  internal val lambda_9: Function2<Composer, Int, Any?> =
      composableLambdaInstance(
          key = 2146500518,
          tracked = false,
          block = ComposableSingletonsJitServiceActivityKtClosure11,
      )

  internal val lambda_10: Function3<Any?, Composer, Int, Any?> =
      composableLambdaInstance(
          key = -514497979,
          tracked = false,
          block = ComposableSingletonsJitServiceActivityKtClosure2,
      )

  internal val lambda_11: Function2<Composer, Int, Any?> =
      composableLambdaInstance(
          key = -1364142964,
          tracked = false,
          block = ComposableSingletonsJitServiceActivityKtClosure3,
      )
}
