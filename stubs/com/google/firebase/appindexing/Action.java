// Stand-in for Firebase App Indexing's Action (com.google.firebase.appindexing): a plain value.
package com.google.firebase.appindexing;

public final class Action {
}
