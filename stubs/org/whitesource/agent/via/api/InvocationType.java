// Stand-in for the agent API's InvocationType: whether a call lies in the project or in a library.
package org.whitesource.agent.via.api;

public enum InvocationType {
    APPLICATION,
    EXTENSION
}
