package textinput

import android.widget.EditText

/** Helps with one text field. */
class EditTextHelper(val editText: EditText)
