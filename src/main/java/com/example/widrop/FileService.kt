/*
 * The receiving service and the senders as MainScreenContent calls them: the flows are AppState's,
 * start and stop go to WidropService, and the sends go to Sender for the peer with that id. The
 * sends need a context, which start keeps (as the application context).
 */
package com.example.widrop

import android.content.Context
import android.net.Uri

object FileService {
    val listening get() = AppState.listening
    val peers get() = AppState.peers
    private var appContext: Context? = null

    fun start(ctx: Context) {
        appContext = ctx.applicationContext
        sendServiceAction(ctx, WidropService.ACTION_START)
    }

    fun stop(ctx: Context) = sendServiceAction(ctx, WidropService.ACTION_STOP)

    fun sendToPeer(peerId: String, uris: List<Uri>) = withPeer(peerId) { c, p -> Sender.sendFiles(c, p, uris) }

    fun registerMountedFolder(peerId: String, treeUri: Uri) = withPeer(peerId) { c, p -> Sender.sendFolder(c, p, treeUri) }

    fun sendLinkToPeer(peerId: String, url: String) = withPeer(peerId) { c, p -> Sender.sendLink(c, p, url) }

    private fun withPeer(peerId: String, send: (Context, AppState.Peer) -> Unit) {
        val c = appContext ?: return
        AppState.peers.value.find { it.id == peerId }?.let { send(c, it) }
    }
}
