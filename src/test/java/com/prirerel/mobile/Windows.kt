package com.prirerel.mobile

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView

/** The root views of the windows shown now, the activity's among them. */
fun shownWindows(): List<View> {
    val global = WindowManagerGlobal.getInstance()
    return global.viewRootNames.mapNotNull { global.getRootView(it) }.filter { it.isShown }
}

/** Every shown view below root, root first. */
fun shownViews(root: View): List<View> {
    if (!root.isShown) return emptyList()
    val views = mutableListOf(root)
    if (root is ViewGroup) (0 until root.childCount).forEach { views += shownViews(root.getChildAt(it)) }
    return views
}

/** The first shown view, in any window, whose text or content description is text. */
fun findShown(text: String): View? = shownWindows().flatMap { shownViews(it) }
    .firstOrNull { (it is TextView && it.text.toString() == text) || it.contentDescription?.toString() == text }
