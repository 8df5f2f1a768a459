/*
 * Groups fixed HTTP values: success status bounds 200 and 299, plus header names and one header
 * value.
 */
package cloud.ralsavia.core

object API {
    const val HTTP_OK_MIN = 200
    const val HTTP_OK_MAX = 299

    object Header {
        const val TOKEN_STATE = "X-Token-State"
        const val CONSUMER_ID = "X-Consumer-Id"

        object Values {
            const val TOKEN_ISSUE = "BROKEN_TOKEN"
        }
    }
}
