/*
 * Draws one row of a lazily composed, indexed episode list. It takes the episode at the given
 * position and marks it as watched when it matches the current season and episode. It then passes
 * the episode to EpisodeListRow together with a chained modifier. The chain attaches that
 * position's focus requester, focus properties, a focus change listener given lastEpisodeIndex, a
 * preview key handler built from the season requesters and selectedSeason, and a play action. Each
 * of the four handler objects is cached in the composer's remembered slots and rebuilt only when
 * the inputs it depends on change.
 */
package tv.lumen.browse.ui.detail;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.focus.FocusChangedModifierKt;
import androidx.compose.ui.focus.FocusPropertiesKt;
import androidx.compose.ui.focus.FocusRequester;
import androidx.compose.ui.focus.FocusRequesterModifierKt;
import androidx.compose.ui.input.key.KeyInputModifierKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

import tv.lumen.browse.data.EpisodeItem;
import tv.lumen.browse.data.SeasonItem;
import tv.lumen.browse.ui.components.EpisodeListRowKt;

/**
 * Holds the list data and shared focus state from the enclosing screen and is called once per
 * composed position with the item scope, index, composer and change flags. Every row built by one
 * instance passes the same selectedSeason, lastEpisodeIndex and resumeEpisodeFocus objects to its
 * handlers.
 */
public final class EpisodeItemsIndexedContent implements Function4 {
    private final List<EpisodeItem> items;
    private final int currentSeason;
    private final int currentEpisode;
    private final List<FocusRequester> episodeRequesters;
    private final SeasonItem season;
    private final List<FocusRequester> seasonRequesters;
    private final MutableIntState selectedSeason;
    private final Function1<EpisodeItem, Unit> onPlayEpisode;
    private final MutableIntState lastEpisodeIndex;
    private final MutableState<Boolean> resumeEpisodeFocus;

    public EpisodeItemsIndexedContent(List<EpisodeItem> items, int currentSeason, int currentEpisode,
            List<FocusRequester> episodeRequesters, SeasonItem season, List<FocusRequester> seasonRequesters,
            MutableIntState selectedSeason, Function1<EpisodeItem, Unit> onPlayEpisode,
            MutableIntState lastEpisodeIndex, MutableState<Boolean> resumeEpisodeFocus) {
        this.items = items;
        this.currentSeason = currentSeason;
        this.currentEpisode = currentEpisode;
        this.episodeRequesters = episodeRequesters;
        this.season = season;
        this.seasonRequesters = seasonRequesters;
        this.selectedSeason = selectedSeason;
        this.onPlayEpisode = onPlayEpisode;
        this.lastEpisodeIndex = lastEpisodeIndex;
        this.resumeEpisodeFocus = resumeEpisodeFocus;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        // Unboxes the erased arguments. An index that is not a Number, or a scope that is not a
        // LazyItemScope, fails with ClassCastException before any composition work.
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma");
        // Bits 0x6 track the scope argument, bits 0x30 the index argument.
        int dirty;
        // When the caller left the scope bits at 0, meaning their state is unknown, the composer
        // is asked: 4 marks a change and 2 marks the same value. For example, changed=0 with an
        // unchanged scope gives dirty=2.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(scope) ? 4 : 2);
        } else {
            dirty = changed;
        }
        // Index is handled the same way in bits 0x30, with 32 for changed and 16 for the same
        // value, so the example above becomes 18.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // The body is skipped only when dirty & 0x93 equals 146 and the composer permits it. That
        // value means scope and index are both known unchanged and bit 0x80 is set. With dirty=18
        // the mask gives 18, so the row is composed.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2039820996, dirty, -1,
                        "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)");
            }
            // index must be below items.size(). episodeRequesters is read with the same index
            // below, so both lists must be at least that long.
            EpisodeItem episode = items.get(index);
            composer.startReplaceGroup(-1776268254);
            ComposerKt.sourceInformation(composer,
                    "CN(index,episode)*1188@49507L365,1195@49921L46,1196@50019L595,1208@50654L144,1181@49080L1745:DetailScreen.kt#w13ses");
            // A currentSeason of 0 or less disables the flag. With currentSeason=2 and
            // currentEpisode=5, only the episode with season 2 and number 5 is marked.
            boolean watched = currentSeason > 0 && episode.getSeason() == currentSeason
                    && episode.getNumber() == currentEpisode;
            Modifier modifier = FocusRequesterModifierKt.focusRequester(Modifier.Companion,
                    episodeRequesters.get(index));

            // Remembered values are read by position, so the four cached blocks must keep this
            // order and each must take its slot on every pass.
            ComposerKt.sourceInformationMarkerStart(composer, 1051091965, "CC(remember):DetailScreen.kt#9igjgp");
            int indexBits = (dirty & 0x70) ^ 0x30;
            // The non-short-circuit | evaluates composer.changed(season) on every pass, so its
            // recorded comparison stays aligned. Index counts as changed when its bits are
            // uncertain and the composer reports a change, or when the bits already equal 32.
            boolean invalid = (indexBits > 32 && composer.changed(index) || (dirty & 0x30) == 32)
                    | composer.changed(season);
            Object focusPropertiesBlock = composer.rememberedValue();
            if (invalid || focusPropertiesBlock == Composer.Companion.getEmpty()) {
                focusPropertiesBlock = new EpisodeFocusProperties(index, season);
                composer.updateRememberedValue(focusPropertiesBlock);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            Modifier withFocusProperties = FocusPropertiesKt.focusProperties(modifier, (Function1) focusPropertiesBlock);

            ComposerKt.sourceInformationMarkerStart(composer, 1051104894, "CC(remember):DetailScreen.kt#9igjgp");
            // The focus listener is keyed on index alone.
            boolean indexChanged = indexBits > 32 && composer.changed(index) || (dirty & 0x30) == 32;
            Object lastEpisodeFocusBlock = composer.rememberedValue();
            if (indexChanged || lastEpisodeFocusBlock == Composer.Companion.getEmpty()) {
                lastEpisodeFocusBlock = new EpisodeFocusListener(index, lastEpisodeIndex);
                composer.updateRememberedValue(lastEpisodeFocusBlock);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            Modifier withFocusListener = FocusChangedModifierKt.onFocusChanged(withFocusProperties, (Function1) lastEpisodeFocusBlock);

            ComposerKt.sourceInformationMarkerStart(composer, 1051108579, "CC(remember):DetailScreen.kt#9igjgp");
            // Scope counts as changed when its bits are uncertain and the composer reports a
            // change, or when they already equal 4. The handler is also rebuilt when the
            // seasonRequesters instance or selectedSeason changes.
            boolean scopeChanged = ((dirty & 0xe) ^ 6) > 4 && composer.changed(scope) || (dirty & 6) == 4;
            boolean keyInvalid = composer.changedInstance(seasonRequesters) | scopeChanged
                    | composer.changed(selectedSeason);
            Object previewKeyBlock = composer.rememberedValue();
            if (keyInvalid || previewKeyBlock == Composer.Companion.getEmpty()) {
                previewKeyBlock = new SeasonLeftKeyHandler(scope, seasonRequesters,
                        selectedSeason);
                composer.updateRememberedValue(previewKeyBlock);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            Modifier withKeyHandler = KeyInputModifierKt.onPreviewKeyEvent(withFocusListener, (Function1) previewKeyBlock);

            ComposerKt.sourceInformationMarkerStart(composer, 1051128448, "CC(remember):DetailScreen.kt#9igjgp");
            // A new play action is made when either the callback or the episode object differs, so
            // an updated episode at the same index gets a fresh capture.
            boolean playInvalid = composer.changed(onPlayEpisode) | composer.changed(episode);
            Object playEpisodeBlock = composer.rememberedValue();
            if (playInvalid || playEpisodeBlock == Composer.Companion.getEmpty()) {
                playEpisodeBlock = new PlayEpisodeAction(onPlayEpisode, episode,
                        resumeEpisodeFocus);
                composer.updateRememberedValue(playEpisodeBlock);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            // The trailing 0, 0 pass no known-change or default flags, so EpisodeListRow checks
            // its own arguments.
            EpisodeListRowKt.EpisodeListRow(episode, (Function0) playEpisodeBlock, withKeyHandler, watched, composer, 0, 0);
            // Closes the group opened by startReplaceGroup; the two calls must stay paired on
            // every executed path.
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        // When the body is skipped, the earlier row output is reused without reading items or
        // rebuilding handlers.
        composer.skipToGroupEnd();
    }
}
