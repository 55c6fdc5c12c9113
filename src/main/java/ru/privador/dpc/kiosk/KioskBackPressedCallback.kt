package ru.privador.dpc.kiosk

import androidx.activity.OnBackPressedCallback

// Back в kiosk-лаунчере перехвачен и ничего не делает (как в LostModeActivity).
internal class KioskBackPressedCallback : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() { /* игнор */ }
}
