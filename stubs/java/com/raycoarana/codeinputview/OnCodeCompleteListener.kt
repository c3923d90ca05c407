// Stand-in for material-code-input (com.raycoarana.codeinputview), which no registry here serves.
package com.raycoarana.codeinputview

interface OnCodeCompleteListener {
    fun onCompleted(code: String)
}
