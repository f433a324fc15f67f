package es.dorvaria.greatcloud.data.api

// --- Memorias ---

data class MemoryGroupDto(val yearsAgo: Int, val label: String, val files: List<FileDto> = emptyList())
