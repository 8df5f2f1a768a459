package cloud.ralsavia.core.data.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TagResult(val code: Int) {
    @SerialName("0")
    MUST_BE_SENSITIVE(0), // the tag must be sent as sensitive

    @SerialName("1")
    NOT_FOUND(1), // the tag does not exist

    @SerialName("2")
    OK(2), // the tag passed validation

    ;

    companion object {
        /**
         * Throws NoSuchElementException for any code other than 0, 1 or 2.
         */
        fun fromCode(code: Int): TagResult = entries.first { it.code == code }
    }
}
