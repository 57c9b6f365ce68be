package com.zentetor.sns.helper;

// a like is a comment "#like#" on a story
public class Like extends Comment {
}
