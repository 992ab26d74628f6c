package app.ink.music

import kotlin.jvm.internal.Ref

// Album art for one play: the link's cover, then the catalogue cover, then the link's square image,
// then a YouTube search matched on title and artist. A catalogue lookup that throws sets unasked.
internal suspend fun artLookup(
  link: String,
  artist: String,
  title: String,
  record: Boolean,
  unasked: Ref.BooleanRef,
): String? = Curation.coverAt(link)
  ?: runCatching { Curation.coverOrThrow(title, artist, record) }
    .onFailure { unasked.element = true }
    .getOrNull()
  ?: Curation.squareImageAt(link)
  ?: YouTube.search("$artist $title")?.let { (songs, records) ->
    if (record) records.firstOrNull { Pipe.same(it.title, it.artist, title, artist) }?.art
    else songs.firstOrNull { Pipe.same(it.title, it.artist, title, artist) }?.art
  }
