package cloud.ralsavia.core.data.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TagResult(val code: Int) {
    @SerialName("0")
    MUST_BE_SENSITIVE(0), // 本标签必须敏感的操作

    @SerialName("1")
    NOT_FOUND(1), // 标签不存在

    @SerialName("2")
    OK(2), // 标签校验通过

    ;

    companion object {
        /**
         * Throws NoSuchElementException for any code other than 0, 1 or 2.
         */
        fun fromCode(code: Int): TagResult = entries.first { it.code == code }
    }
}
