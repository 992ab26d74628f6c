/*
 * Declares libmpv's C functions for JNA, which binds each method to the exported symbol of the
 * same name. Pointer stands for handles and native memory, Long for 64-bit userdata and hook ids,
 * and Int for status codes, where negative means failure.
 */
package app.ink.music

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

internal interface MpvApi : Library {
    fun mpv_create(): Pointer?
    fun mpv_initialize(h: Pointer): Int
    fun mpv_set_option_string(h: Pointer, name: String, value: String): Int
    fun mpv_set_property_string(h: Pointer, name: String, value: String): Int
    fun mpv_get_property_string(h: Pointer, name: String): Pointer?
    fun mpv_free(p: Pointer)
    /**
     * args must end with a null element.
     */
    fun mpv_command(h: Pointer, args: Array<String?>): Int
    fun mpv_command_async(h: Pointer, userdata: Long, args: Array<String?>): Int
    fun mpv_observe_property(h: Pointer, userdata: Long, name: String, format: Int): Int
    /**
     * The returned pointer points into memory that mpv owns, so the caller never frees it.
     */
    fun mpv_wait_event(h: Pointer, timeout: Double): Pointer
    fun mpv_wakeup(h: Pointer)
    fun mpv_hook_add(h: Pointer, userdata: Long, name: String, priority: Int): Int
    fun mpv_hook_continue(h: Pointer, id: Long): Int
    fun mpv_terminate_destroy(h: Pointer)
    fun mpv_error_string(error: Int): String

    /**
     * On success the new context is written into res.
     */
    fun mpv_render_context_create(res: PointerByReference, h: Pointer, params: Pointer): Int
    fun mpv_render_context_update(ctx: Pointer): Long
    fun mpv_render_context_render(ctx: Pointer, params: Pointer): Int
    fun mpv_render_context_free(ctx: Pointer)
}
