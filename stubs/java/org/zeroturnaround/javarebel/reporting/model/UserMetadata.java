// Stand-in for the host that loads this library: metadata about the user.
package org.zeroturnaround.javarebel.reporting.model;

public class UserMetadata {
}
