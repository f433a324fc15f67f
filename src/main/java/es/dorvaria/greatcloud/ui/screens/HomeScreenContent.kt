/*
 * Renders the home screen body as a composable function object that takes scaffold padding. It
 * picks one of three tabs from tabState, wires that tab's callbacks to the view model, and
 * overlays a progress bar while loading. Opening a photo or a memory writes a file list and start
 * index into viewerState, which the caller owns.
 */
package es.dorvaria.greatcloud.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import es.dorvaria.greatcloud.data.api.FileDto
import es.dorvaria.greatcloud.data.api.MemoryGroupDto
import es.dorvaria.greatcloud.ui.CloudViewModel
import es.dorvaria.greatcloud.ui.HomeUiState

/**
 * Takes every state holder from its caller and keeps none of its own, so switching tabs or opening
 * the viewer goes through these shared holders.
 */
internal class HomeScreenContent(
    private val media: List<FileDto>,
    private val serverBase: String,
    private val viewModel: CloudViewModel,
    private val tabState: MutableState<Tab>,
    private val homeState: State<HomeUiState>,
    private val viewerState: MutableState<Pair<List<FileDto>, Int>?>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        // The Box lets the loading bar overlay the top of the tab content instead of taking layout
        // space.
        Box(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
        ) {
            when (selectedTab(tabState)) {
                Tab.PHOTOS -> {
                    // Keyed on media so the lambda pairs the current list with the tapped index;
                    // for example, tapping index 3 opens the viewer on media at position 3.
                    val onOpenPhoto =
                        remember(media) {
                            { index: Int -> setViewer(viewerState, media to index) }
                        }
                    // View model method references are remembered per view model so the tab gets
                    // the same callback object on each recomposition.
                    val onLoadMoreMedia =
                        remember(viewModel) {
                            viewModel::loadMoreMedia
                        }
                    val onToggleSelect =
                        remember(viewModel) {
                            viewModel::toggleSelect
                        }
                    // Memory opens use group.files rather than media, so their index counts within
                    // that group.
                    PhotosTab(
                        state = homeUiState(homeState),
                        media = media,
                        serverBase = serverBase,
                        onOpenPhoto = onOpenPhoto,
                        onLoadMoreMedia = onLoadMoreMedia,
                        onToggleSelect = onToggleSelect,
                        onOpenMemory = remember {
                            { group: MemoryGroupDto, index: Int ->
                                setViewer(viewerState, group.files to index)
                            }
                        },
                    )
                }

                Tab.FILES -> {
                    val onDeleteFile =
                        remember(viewModel) {
                            viewModel::deleteFile
                        }
                    val onLoadMoreFiles =
                        remember(viewModel) {
                            viewModel::loadMoreFiles
                        }
                    val onToggleSelect =
                        remember(viewModel) {
                            viewModel::toggleSelect
                        }
                    FilesTab(
                        state = homeUiState(homeState),
                        onDelete = onDeleteFile,
                        onLoadMoreFiles = onLoadMoreFiles,
                        onToggleSelect = onToggleSelect,
                    )
                }

                // Settings reads the view model directly and takes no home state.
                Tab.SETTINGS -> SettingsTab(viewModel)
            }
            // Shown over every tab whenever the home state reports loading, pinned to the top at
            // full width.
            if (homeUiState(homeState).loading) {
                LinearProgressIndicator(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .align(Alignment.TopCenter),
                )
            }
        }
    }
}
