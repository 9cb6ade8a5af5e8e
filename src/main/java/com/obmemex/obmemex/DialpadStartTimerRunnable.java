/*
 * When run, hides the soft keyboard for the dialpad number field, and logs any failure instead of
 * letting it escape to the thread running the task.
 */
package com.obmemex.obmemex;

final class DialpadStartTimerRunnable implements Runnable {
  final PhoneFragment phoneFragment;

  DialpadStartTimerRunnable(final PhoneFragment phoneFragmentIn) {
    phoneFragment = phoneFragmentIn;
  }

  public final void run() {
    try {
      CommonGui.getInstance();
      CommonGui.hideKeyboard(phoneFragment.getActivity(), phoneFragment.numberInput, "DialpadStart from timer");
    } catch (Throwable t) {
      CommonGui.getInstance().logError(2, "phone onstart inner run", t);
    }
  }
}
