/*
 * Stand-in for the JoBo web robot (net.matuschek), which no package registry serves: a small
 * replacement written from this project's calls. See the README.
 */
package net.matuschek.http;

/**
 * Thrown when the web robot cannot be set up for HTTP, such as with a bad proxy.
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;
}
