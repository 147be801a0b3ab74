// Stand-in for the User Messaging Platform error (not served by any registry).
package com.google.android.ump

class FormError(val errorCode: Int, val message: String)
