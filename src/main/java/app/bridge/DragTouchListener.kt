/*
 * Moves an overlay window by dragging, and toggles a lock state on a tap. The caller passes in Ref
 * holders, so the press origin and the moved and dragged flags last across the separate events of
 * one gesture. ACTION_DOWN must come first to set them. Movement past a 10-pixel threshold moves
 * the window through the service's WindowManager. A release without such movement flips
 * service.isLocked and shows or hides the control panel.
 */
package app.bridge

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.example.peekpro.R
import com.example.peekpro.music.DesktopLyricsService
import kotlin.jvm.internal.Ref

class DragTouchListener(val view: View, val startX: Ref.IntRef, val startY: Ref.IntRef, val startRawX: Ref.FloatRef, val startRawY: Ref.FloatRef, val dragged: Ref.BooleanRef, val moved: Ref.BooleanRef, val service: DesktopLyricsService) : View.OnTouchListener { override fun onTouch(v: View?, event: MotionEvent): Boolean {
        val params = view.layoutParams as WindowManager.LayoutParams
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX.element = params.x
                startY.element = params.y
                startRawX.element = event.rawX
                startRawY.element = event.rawY
                dragged.element = false
                moved.element = false
            }

            MotionEvent.ACTION_MOVE -> {
                // Offsets are taken from the press point in raw screen coordinates, so moving the
                // window does not feed back into them.
                val dx = event.rawX - startRawX.element
                val dy = event.rawY - startRawY.element
                val moveDistance = Math.sqrt((dx * dx + dy * dy).toDouble())
                // This is a straight-line threshold: dx 6 and dy 8 give exactly 10.0, which still
                // counts as a tap, while dx 9 and dy 8 give about 12.04, which counts as movement.
                if (moveDistance > 10.0) {
                    moved.element = true
                    // While paused, moved still becomes true, so the window stays still and the
                    // release will not toggle the lock.
                    if (!service.isPaused) {
                        dragged.element = true
                        params.x = startX.element + dx.toInt()
                        // y is subtracted, so a finger moving down 20 pixels lowers params.y by
                        // 20.
                        params.y = startY.element - dy.toInt()
                        service.windowManager?.updateViewLayout(view, params)
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                // If the handle view or control panel is missing, the lock flag still flips and
                // only the visual update is skipped.
                if (!moved.element) {
                    service.isLocked = !service.isLocked
                    val handle = service.overlayView?.findViewById<View>(R.id.iv_lock_handle)
                    if (handle != null) {
                        service.controlPanel?.let {
                            if (service.isLocked) {
                                handle.setBackgroundResource(R.drawable.bg_unlock_handle_locked)
                                it.alpha = 1.0f
                                it.visibility = View.VISIBLE
                            } else {
                                it.visibility = View.GONE
                                handle.background = null
                            }
                        }
                    }
                }
                dragged.element = false
                moved.element = false
                return true
            }

            else -> return false
        }
        return true
    } }
