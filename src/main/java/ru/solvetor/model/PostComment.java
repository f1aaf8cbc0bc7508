package ru.solvetor.model;

/**
 * A comment on a post. The app only counts them; the comments themselves are shown by the
 * comments page of the server.
 */
public class PostComment {
}
