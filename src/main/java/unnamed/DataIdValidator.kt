package unnamed

/** Checks the data_id of a push message before it goes into the intent that MainActivity gets. */
object DataIdValidator {
    /** Letters, digits, '-' and '_', at most 64 of them. */
    private val pattern = Regex("[A-Za-z0-9_-]{1,64}")

    fun isValid(id: String) = pattern.matches(id)
}
