package my.com.valvilin.mobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

// Dynamic lead fields.
@Serializable
data class LeadField(
    val key: String,
    val label: String,
    val type: String = "text",
    val options: List<String> = emptyList(),
    val required: Boolean = false,
    @SerialName("max_length") val maxLength: Int? = null,
    val fills: Boolean = false,
    val value: JsonElement? = null,     // default value; any JSON element
    @SerialName("agent_sees") val agentSees: Boolean = false,
)
