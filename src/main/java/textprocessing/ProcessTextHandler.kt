/*
 * Lists text actions and performs one on given text, answering through a ReplyHandler.
 */
package textprocessing

import messaging.ReplyHandler

interface ProcessTextHandler {
    fun processTextAction(actionId: String, text: String, readOnly: Boolean, result: ReplyHandler)

    /** The available actions, labels by action id. */
    fun queryTextActions(): Map<String, String>
}
