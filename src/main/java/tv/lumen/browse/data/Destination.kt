/*
 * Fixed set of navigation destinations, each carrying its display label.
 */
package tv.lumen.browse.data

enum class Destination(val label: String) {
    Search("Search"),
    Home("Home"),
    Movies("Movies"),
    TvSeries("Tv Series"),
    Genres("Genre"),
    MyList("My list"),
    MyBoard("My Board"),
}
