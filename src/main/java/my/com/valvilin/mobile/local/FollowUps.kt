package my.com.valvilin.mobile.local

/** Callbacks, appointments and WhatsApp follow-ups. */
data class FollowUps(
    val callbacks: List<FollowUp>,
    val appointments: List<FollowUp>,
    val whatsapp: List<FollowUp>,
) { val total get() = callbacks.size + appointments.size + whatsapp.size }
