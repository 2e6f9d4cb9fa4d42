/*
 * Integer codes for the two subject types, movie and TV.
 */
package tv.lumen.browse.data

const val SubjectTypeMovie = 1

const val SubjectTypeTv = 2
