/*
 * The two session states; a source forwards frames only while SESSION_ACTIVE.
 */
package ai.dordevik.anurasdk.core.internal.states;

public enum VideoSessionState {
    SESSION_INACTIVE, SESSION_ACTIVE
}
