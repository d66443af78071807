package com.obneza.jalvilor

import com.obneza.jalvilor.model.Target

/** What is being edited: a brand-new target, or an existing one. */
internal sealed interface Editing {
    data object Add : Editing

    /**
     * Carries the target being edited, so the form starts from its current values rather than
     * empty.
     */
    data class Edit(
        val target: Target,
    ) : Editing
}
