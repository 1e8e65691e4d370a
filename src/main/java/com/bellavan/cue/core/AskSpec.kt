package com.bellavan.cue.core

/** A question the app can ask, in one of a closed set of kinds. */
sealed interface AskSpec {
    /** This spec's variant tag. */
    val kind: String

    /** The question put to the human. */
    val question: LocalizedString

    /** The reveal copy. */
    val reveal: String

    /** The floor for this ask; defaults to 0. */
    val floor: Int

    /**
     * Because AskSpec is sealed, a when over these five variants can be exhaustive with no else
     * branch, so adding a variant breaks such whens at compile time.
     */
    data class Choice(
        override val question: LocalizedString,
        override val reveal: String,
        /** The options, keyed by id. */
        val options: Map<String, LocalizedString>,
        /** Optional order of the option ids. */
        val order: List<String>?,
        /** How the answer is entered. */
        val input: String,
        override val floor: Int = 0,
    ) : AskSpec {
        /**
         * A getter rather than a constructor property, so kind stays out of equals, hashCode, copy
         * and toString, and no copy can change it.
         */
        override val kind: String get() = "choice"
    }

    data class Multi(
        override val question: LocalizedString,
        override val reveal: String,
        val options: Map<String, LocalizedString>,
        /** Optional order of the option ids. */
        val order: List<String>?,
        val max: Int,
        override val floor: Int = 0,
    ) : AskSpec {
        override val kind: String get() = "multi"
    }

    data class Rank(
        override val question: LocalizedString,
        override val reveal: String,
        val options: Map<String, LocalizedString>,
        /** Optional order of the option ids. */
        val order: List<String>?,
        override val floor: Int = 0,
    ) : AskSpec {
        override val kind: String get() = "rank"
    }

    /**
     * Bounds and step are Double here but Int on Scale, so only this kind carries fractional
     * values.
     */
    data class Number(
        override val question: LocalizedString,
        override val reveal: String,
        val min: Double,
        val max: Double,
        val step: Double,
        val unit: LocalizedString?,
        override val floor: Int = 0,
    ) : AskSpec {
        override val kind: String get() = "number"
    }

    data class Scale(
        override val question: LocalizedString,
        override val reveal: String,
        val min: Int,
        val max: Int,
        val labelMin: LocalizedString?,
        val labelMax: LocalizedString?,
        /** How the answer is entered. */
        val input: String,
        override val floor: Int = 0,
    ) : AskSpec {
        override val kind: String get() = "scale"
    }
}
