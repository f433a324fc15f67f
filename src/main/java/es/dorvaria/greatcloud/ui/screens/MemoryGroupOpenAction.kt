/*
 * Binds a memory group and index to onOpen, yielding a no-argument callback that forwards both.
 */
package es.dorvaria.greatcloud.ui.screens

import es.dorvaria.greatcloud.data.api.MemoryGroupDto

private class MemoryGroupOpenAction(
    private val onOpen: (MemoryGroupDto, Int) -> Unit,
    private val group: MemoryGroupDto,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onOpen(group, index)
    }
}
