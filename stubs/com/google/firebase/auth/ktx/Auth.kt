package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

/**
 * Stand-in for Firebase Auth's KTX extension: Firebase.auth is the FirebaseAuth instance.
 */
val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
