/*
 * Base for dialog fragments that applies the full-screen dialog style in onCreate, before the
 * dialog is built, so subclasses inherit it.
 */
package com.cytario.prontoforms.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cytario.prontoforms.R;

public abstract class FullScreenDialog extends DialogFragment
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
  }
}
