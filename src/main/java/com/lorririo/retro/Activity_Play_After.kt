package com.lorririo.retro

import android.os.Bundle
import androidx.activity.compose.setContent
import com.lorririo.common.BaseActivity
import com.lorririo.retro.argonui.ArgonWrapper

class Activity_Play_After : BaseActivity() {
    companion object {
        /**
         * Result codes handed back through setResult; starting at 100 keeps them apart from
         * RESULT_OK (-1) and RESULT_CANCELED (0).
         */
        val kReturnCode_Exit = 100
        val kReturnCode_ExitNoSave = 101
        val kReturnCode_Resume = 102
        val kReturnCode_SoftReset = 103
        val kReturnCode_HardReset = 104
        val kReturnCode_Metapad_Show = 106
        val kReturnCode_Metapad_Hide = 107
        
        val ENABLE_METAPAD_SHOW = "ENABLE_METAPAD_SHOW"
        val ENABLE_METAPAD_HIDE = "ENABLE_METAPAD_HIDE"
        val ENABLE_SOFT_RESET = "ENABLE_SOFT_RESET"
    }
     
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Make window transparent
        window.decorView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        
        // Each handler sets its result before finish() so the caller receives that code.
        val doSaveAndExit: () -> Unit = { setResult(kReturnCode_Exit); finish() }
        val doExitWithoutSave: () -> Unit = { setResult(kReturnCode_ExitNoSave); finish() }
        // No setResult here, so the caller gets the default RESULT_CANCELED instead of one of the
        // codes above.
        val doSettings: () -> Unit = { startActivity(Utils.sMakePrefsIntent_Settings(this)); finish() }
        val doSoftReset: () -> Unit = { setResult(kReturnCode_SoftReset); finish() }
        val doHardReset: () -> Unit = { setResult(kReturnCode_HardReset); finish() }
        val doMetapadShow: () -> Unit = { setResult(kReturnCode_Metapad_Show); finish() }
        val doMetapadHide: () -> Unit = { setResult(kReturnCode_Metapad_Hide); finish() }
        
        setContent {
            ArgonWrapper {
                // Missing extras read as false, so callers must opt in to soft reset and each
                // metapad action; otherwise those callbacks are null.
                val EnableMetapadShow = intent.getBooleanExtra(ENABLE_METAPAD_SHOW, false)
                val EnableMetapadHide = intent.getBooleanExtra(ENABLE_METAPAD_HIDE, false)
                val EnableSoftReset = intent.getBooleanExtra(ENABLE_SOFT_RESET, false)
                
                Show_PlayAfter(
                    onSaveAndExit = doSaveAndExit,
                    onExitWithoutSave = doExitWithoutSave,
                    onSettings = if (Utils.sIsWrap()) null else doSettings,
                    onSoftReset = if (EnableSoftReset) doSoftReset else null,
                    onHardReset = doHardReset,
                    onMetapadShow = if (EnableMetapadShow) doMetapadShow else null,
                    onMetapadHide = if (EnableMetapadHide) doMetapadHide else null
                )
            }
        }
    }
}
