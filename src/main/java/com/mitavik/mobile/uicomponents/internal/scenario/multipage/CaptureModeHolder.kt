/*
 * Shares one mutable capture mode that readers look up anew on each call.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

class CaptureModeHolder(var mode: CaptureMode, var startAsEditorPageId: String?)
