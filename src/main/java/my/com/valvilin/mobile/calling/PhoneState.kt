package my.com.valvilin.mobile.calling

/** The phone's call state as [CallTracker] reads it. */
enum class PhoneState { IDLE, RINGING, OFFHOOK }
