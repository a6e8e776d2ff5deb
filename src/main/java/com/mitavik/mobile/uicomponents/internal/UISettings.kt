/*
 * Gathers the texts the capture screens show into plain value objects. UISettings pairs those
 * texts with the window insets the host view passes in, which may be null.
 * XmlUISettings.fromResources reads every text once from the string resources through a Context.
 * The strings are copied when it runs, so later configuration changes show only after another
 * call. The texts are grouped under MultiPageImage, the set the multi-page scenario uses.
 */
package com.mitavik.mobile.uicomponents.internal

import android.content.Context
import android.support.annotation.StringRes
import android.view.WindowInsets
import com.mitavik.mobile.uicomponents.R

/**
 * What the screens of a scenario show, given by the view that hosts the scenario.
 */
class UISettings(val xmlUISettings: XmlUISettings, val windowInsets: WindowInsets?)

/**
 * The texts of the screens, from the string resources (an app overrides them with its own).
 */
class XmlUISettings(val multiPageImage: MultiPageImage) {

    /**
     * One field per text. The constructor's parameter order is the order fromResources passes them
     * in, so a new text must go at the same position in both places.
     */
    class MultiPageImage(
        val editorNextDocumentButton: String,
        val editorAddPageButton: String,
        val editorDoneButton: String,
        val editorAddMorePages: String,
        val editorDeleteAllWarningTitle: String,
        val editorDeleteAllWarningMessage: String,
        val editorDeleteAllWarningPositiveButton: String,
        val editorDeleteAllWarningNegativeButton: String,
        val editorDeletePageWarningTitle: String,
        val editorDeletePageWarningMessage: String,
        val editorDeletePageWarningPositiveButton: String,
        val editorDeletePageWarningNegativeButton: String,
        val editorRetake: String,
        val editorDeletePage: String,
        val editorDeleteAll: String,
        val cropAcceptButton: String,
        val cropCancelButton: String,
        val previewTitle: String,
        val lookingForPageTip: String,
        val manualCaptureTip: String,
        val poorQualityTip: String,
        @StringRes val editorCurrentDocumentIndexRes: Int
    )

    companion object {
        fun fromResources(context: Context): XmlUISettings {
            val s = { id: Int -> context.getString(id) }
            // The delete-all and delete-page dialogs read the same positive and negative button
            // resources. The document-index text is passed as its id rather than a string because
            // it is formatted later with the page count and the required count.
            return XmlUISettings(
                MultiPageImage(
                    s(R.string.uic_editor_next_document_button),
                    s(R.string.uic_editor_add_page_button),
                    s(R.string.uic_editor_done_button),
                    s(R.string.uic_editor_add_more_pages),
                    s(R.string.uic_editor_delete_all_warning_title),
                    s(R.string.uic_editor_delete_all_warning_message),
                    s(R.string.uic_editor_delete_warning_positive_button),
                    s(R.string.uic_editor_delete_warning_negative_button),
                    s(R.string.uic_editor_delete_page_warning_title),
                    s(R.string.uic_editor_delete_page_warning_message),
                    s(R.string.uic_editor_delete_warning_positive_button),
                    s(R.string.uic_editor_delete_warning_negative_button),
                    s(R.string.uic_editor_retake),
                    s(R.string.uic_editor_delete_page),
                    s(R.string.uic_editor_delete_all),
                    s(R.string.uic_crop_accept_button),
                    s(R.string.uic_crop_cancel_button),
                    s(R.string.uic_preview_title),
                    s(R.string.uic_looking_for_page_tip),
                    s(R.string.uic_manual_capture_tip),
                    s(R.string.uic_poor_quality_tip),
                    R.string.uic_editor_current_document_index
                )
            )
        }
    }
}
