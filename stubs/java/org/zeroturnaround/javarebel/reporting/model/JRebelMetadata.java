// Stand-in for the host that loads this library: metadata about the running agent.
package org.zeroturnaround.javarebel.reporting.model;

public class JRebelMetadata {
}
