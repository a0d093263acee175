/*
 * Renders one discovered peer as a row with its brand icon, name, host and port, followed by three
 * send buttons. Each button records the peer in its own caller-owned MutableState target before
 * acting. The file and folder buttons then launch a picker. The link button only seeds the text
 * state. Assigning the target before `launch` keeps the clicked peer recorded when the picker's
 * result comes back.
 */
package com.example.widrop

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * As a ColumnScope extension, this only composes inside a Column. The launchers and states are
 * passed in rather than created here, so the target states record which peer was clicked.
 */
@Composable
internal fun ColumnScope.PeerCardContent(
    peer: AppState.Peer,
    sendFilesLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    treeLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Uri?, Uri?>,
    pendingLink: State<String?>,
    sendTarget: MutableState<AppState.Peer?>,
    folderTarget: MutableState<AppState.Peer?>,
    linkTarget: MutableState<AppState.Peer?>,
    linkText: MutableState<String>
) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(
            painterResource(BrandIcons.drawableFor(peer)),
            null,
            Modifier.size(34.dp)
        )

        // weight(1f) gives the name column all leftover width, which pushes the three buttons to
        // the row's right edge.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(
                text = peer.name,
                style = MaterialTheme.typography.bodyLarge
            )
            Text(
                "Wi-Fi \u00b7 ${peer.host}:${peer.port}",
                style = MaterialTheme.typography.bodySmall
            )
        }

        IconButton(
            onClick = {
                sendTarget.value = peer
                sendFilesLauncher.launch(arrayOf("*/*"))
            }
        ) { Icon(painter = painterResource(R.drawable.ic_file), contentDescription = "Send file") }

        IconButton(
            onClick = {
                folderTarget.value = peer
                treeLauncher.launch(null)
            }
        ) { Icon(painter = painterResource(R.drawable.ic_folder), contentDescription = "Send folder") }

        // Nothing is launched here. The peer goes into linkTarget, and linkText is prefilled from
        // pendingLink, becoming an empty string when that is null.
        IconButton(
            onClick = {
                linkTarget.value = peer
                linkText.value = pendingLink.value.orEmpty()
            }
        ) { Icon(painter = painterResource(R.drawable.ic_link), contentDescription = "Send link") }
    }
}
