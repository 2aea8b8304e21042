// Stand-in for Firebase Auth's AuthResult: the result of a successful sign-in; the app reads only
// the success of the task, so it carries nothing.
package com.google.firebase.auth;

public interface AuthResult {
}
