/*
 * Applies a suspending edit function to preferences. Kind 0 passes the given state to the function
 * and returns its result; any other kind edits a copy and returns that copy.
 */
package app.datastore

import androidx.datastore.preferences.core.MutablePreferences
import java.util.concurrent.atomic.AtomicBoolean

class PreferenceEdit(val function: suspend (MutablePreferences) -> Any?, val kind: Int) { suspend fun edit(state: MutablePreferences): MutablePreferences { when (kind) { 0 -> {
            // The function must return a MutablePreferences here, or the cast throws
            // ClassCastException.
            val result = function(state) as MutablePreferences
            (result.b.d as AtomicBoolean).set(true)
            return result
        }

        else -> {
            // toMutableMap copies the entries, so the function's changes reach only mutableState,
            // and its return value is ignored.
            val mutableState = MutablePreferences(state.a().toMutableMap(), false)
            function(mutableState)
            return mutableState
        }

    }
} }
