/*
 * Indexes media items by their own names and their programme titles so that an EPG programme can
 * be matched to likely items quickly. The first constructor groups items into ItemSet nodes, one
 * per distinct title, and registers each node under a normalized key and under each title token.
 * search unions candidates from those indexes and from a word index built on demand, scores them
 * with TeamNameMatcher, and caches the ranked list per programme. The second constructor and
 * createFactory reuse the same fields as a cache of factories per content type.
 */
package tv.clear.player;

import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.text.SubtitleParser;

import com.google.common.base.Supplier;

import analysis.TitleAnalysisCache;
import helpers.StringBuilderHelper;
import sorting.TitleMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class MediaIndex {
    public final Object entries;
    public Object tokenIndex;
    public final HashMap tagIndex;
    /**
     * keyIndex maps a normalized title to the nodes whose raw titles normalize to it, and tagIndex
     * maps a title token to nodes. One node can appear under many tokens.
     */
    public final HashMap keyIndex;
    public boolean tokensBuilt;
    public Object resultCache;

    public MediaIndex(ArrayList items, TitleAnalysisCache metadata) {
        tagIndex = new HashMap<>();
        keyIndex = new HashMap<>();
        resultCache = new HashMap<>();
        tokenIndex = new HashMap<>();
        entries = new ArrayList<>();
        HashMap<String, ItemSet> nodes = new HashMap<>();
        // Keyed by list identity, so items sharing the same children list instance reuse one node
        // lookup; equal but separate lists are resolved again.
        IdentityHashMap<Object, List<ItemSet>> nodesByGoals =
                new IdentityHashMap<>();
        for (MediaItem item : (ArrayList<MediaItem>) items) {
            // An interrupt stops indexing early and leaves a partial index instead of throwing.
            if (Thread.currentThread().isInterrupted()) break;
            if (item.selected || item.hidden) continue;
            ((ArrayList<MediaItem>) entries).add(item);
            List<ItemSet> itemNodes = nodesByGoals.get(item.children);
            if (itemNodes == null) {
                Set<String> goals = new HashSet<>();
                // Collecting the titles into a set means a title repeated in the list gives only
                // one node lookup and one add.
                for (Programme goal : (List<Programme>) item.children) goals.add(goal.title);
                itemNodes = new ArrayList<>();
                for (String goal : goals) {
                    itemNodes.add(getOrCreateNode(goal, nodes, metadata));
                }
                nodesByGoals.put(item.children, itemNodes);
            }
            for (ItemSet goalNode : itemNodes) {
                goalNode.items.add(item);
            }
            // Every kept item is also filed under its own name, so a search can reach it through
            // either title.
            ItemSet node = getOrCreateNode(item.name, nodes, metadata);
            node.items.add(item);
        }
    }

    /**
     * Returns the items of the most selective token: among the needle's tokens found in tagIndex,
     * the one with the fewest nodes wins. If one token maps to 40 nodes and another to 3, only the
     * items of those 3 nodes are returned. Tokens missing from the index are ignored, and if none
     * are found the result is empty.
     */
    public LinkedHashSet<MediaItem> collectCandidates(String needle) {
        Set<ItemSet> smallest = null;
        for (String token : (Set<String>) TeamNameMatcher.tokenSet(TeamNameMatcher.normalizeTeam(needle))) {
            Set<ItemSet> nodes = (Set<ItemSet>) tagIndex.get(token);
            if (nodes != null && (smallest == null || nodes.size() < smallest.size())) {
                smallest = nodes;
            }
        }
        LinkedHashSet<MediaItem> found = new LinkedHashSet<>();
        if (smallest != null) {
            for (ItemSet node : smallest) {
                found.addAll(node.items);
            }
        }
        return found;
    }

    /**
     * Synchronized because it fills resultCache and builds tokenIndex on demand. Each candidate is
     * scored, and only positive scores are kept, ordered by descending SortKeyFunction(9) key and
     * then by the ObjectFactory(9) comparator.
     */
    public synchronized List<ChannelPosition> search(EpgProgram target) {
        // Every field that affects the result goes into the key, so programmes equal in all of
        // them share one cached list.
        String cacheKey = target.getKey() + "|"
                + target.channelId + "|" + target.channelUrl + "|"
                + target.channelName + "|" + target.startTime + "|"
                + target.endTime + "|" + target.league + "|"
                + target.venue + "|" + target.goals.toString();
        List<ChannelPosition> cached = (List<ChannelPosition>) ((HashMap) resultCache).get(cacheKey);
        if (cached != null) return cached;
        Set<ItemSet> idNodes = (Set<ItemSet>) keyIndex.get(SportClassifier.normalizeTitle(target.channelId));
        LinkedHashSet<MediaItem> candidates = new LinkedHashSet<>();
        if (idNodes != null) {
            for (ItemSet node : idNodes) {
                candidates.addAll(node.items);
            }
        }
        // When both league and venue are present, only items reached through both are added;
        // otherwise the channelId tokens are used.
        if (!target.league.isEmpty() && !target.venue.isEmpty()) {
            LinkedHashSet<MediaItem> leagueCandidates = collectCandidates(target.league);
            LinkedHashSet<MediaItem> venueCandidates = collectCandidates(target.venue);
            leagueCandidates.retainAll(venueCandidates);
            candidates.addAll(leagueCandidates);
        } else {
            candidates.addAll(collectCandidates(target.channelId));
        }

        // The word index is only built the first time a search has goals.
        if (!target.goals.isEmpty() && !tokensBuilt) {
            for (MediaItem item : (ArrayList<MediaItem>) entries) {
                for (String token : TeamNameMatcher.MULTI_SPACE.split(TeamNameMatcher.cleanTitle(item.name))) {
                    if (token.isEmpty()) continue;
                    ((Set<MediaItem>) ((HashMap) tokenIndex).computeIfAbsent(token, new ObjectFactory(8))).add(item);
                }
            }
            tokensBuilt = true;
        }
        // Within one goal the tokens are combined by intersecting their sets, and the results for
        // separate goals are unioned into candidates. A single token absent from the index empties
        // that goal's set.
        for (String goals : (ArrayList<String>) target.goals) {
            Set<MediaItem> goalCandidates = null;
            for (String token : TeamNameMatcher.MULTI_SPACE.split(TeamNameMatcher.cleanTitle(goals))) {
                if (token.isEmpty()) continue;
                Set<MediaItem> current = (Set<MediaItem>) ((HashMap) tokenIndex)
                        .getOrDefault(token, Collections.emptySet());
                if (goalCandidates == null) goalCandidates = new LinkedHashSet<>(current);
                else goalCandidates.retainAll(current);
            }
            if (goalCandidates != null) candidates.addAll(goalCandidates);
        }

        List<ChannelPosition> ranked = new ArrayList<>();
        HashMap programmeCache = new HashMap<>();
        Map titleCache = new IdentityHashMap<>();
        TitleMatcher matcher = new TitleMatcher(target);
        for (MediaItem candidate : candidates) {
            // An interrupted search returns an empty list without caching it, so a later call
            // recomputes the result.
            if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
            // The title score depends only on the children list, so items that share one list
            // instance are scored once.
            Integer titleScore = (Integer) titleCache.computeIfAbsent(
                    candidate.children, new ListMapper(target, programmeCache, matcher));
            int score = TeamNameMatcher.scoreMatch(target, candidate, matcher, titleScore);
            if (score > 0) {
                ranked.add(new ChannelPosition(score, candidate));
            }
        }
        ranked.sort(Comparator.comparingInt(new SortKeyFunction(9)).reversed()
                .thenComparing(new ObjectFactory(9)));
        ((HashMap) resultCache).put(cacheKey, Collections.unmodifiableList(ranked));
        return ranked;
    }

    /**
     * Creates a node the first time a raw title is seen and registers it under its normalized key
     * and under every token. Normalization and tokenization are memoized in the shared metadata
     * caches.
     */
    public ItemSet getOrCreateNode(String goal, HashMap nodes, TitleAnalysisCache metadata) {
        ItemSet node = (ItemSet) nodes.get(goal);
        if (node == null) {
            node = new ItemSet();
            nodes.put(goal, node);
            String normalizedGoal = (String) ((HashMap) metadata.channelTitles)
                    .computeIfAbsent(goal, new SportsMapperFunction(23));
            ((Set) keyIndex.computeIfAbsent(normalizedGoal, new ObjectFactory(10))).add(node);
            Set<String> tokens = (Set<String>) ((HashMap) metadata.titleTokens)
                    .computeIfAbsent(goal, new SportsFilterFunction(normalizedGoal, 0));
            for (String token : tokens) {
                ((Set) tagIndex.computeIfAbsent(token, new ObjectFactory(11))).add(node);
            }
        }
        return node;
    }

    // Returns the cached factory for a content type, creating it on first use.
    public Supplier<MediaSource.Factory> createFactory(int contentType) {
        try {
            Supplier<MediaSource.Factory> factory = (Supplier<MediaSource.Factory>) this.tagIndex.get(contentType);
            if (factory != null) {
                return factory;
            }
            DataSource.Factory factory2 = (DataSource.Factory) this.resultCache;
            Objects.requireNonNull(factory2);
            Supplier<MediaSource.Factory> factory3;
            // Content types 0 to 4 are accepted and anything else throws IllegalArgumentException.
            // Each built factory is stored in tagIndex under its Integer key, so it is built only
            // once.
            if (contentType != 0) {
                if (contentType != 1) {
                    if (contentType != 2) {
                        if (contentType != 3) {
                            if (contentType != 4) {
                                throw new IllegalArgumentException(
                                        StringBuilderHelper.concat("Unrecognized contentType: ", contentType));
                            }
                            factory3 = () -> new ProgressiveMediaSource.Factory(factory2, (ExtractorsFactory) this.entries);
                        } else {
                            // Loaded by name through Class.forName, so the class must be present
                            // at runtime; otherwise ClassNotFoundException is rethrown unchecked
                            // through sneakyThrow.
                            Class<? extends MediaSource.Factory> rtsp = Class.forName("androidx.media3.exoplayer.rtsp.RtspMediaSource$Factory")
                                    .asSubclass(MediaSource.Factory.class);
                            factory3 = () -> newFactory(rtsp, null);
                        }
                    } else {
                        factory3 = () -> new HlsMediaSource.Factory(factory2);
                    }
                } else {
                    Class<? extends MediaSource.Factory> ss = Class.forName("androidx.media3.exoplayer.smoothstreaming.SsMediaSource$Factory")
                            .asSubclass(MediaSource.Factory.class);
                    factory3 = () -> newFactory(ss, factory2);
                }
            } else {
                factory3 = () -> new DashMediaSource.Factory(factory2);
            }

            this.tagIndex.put(contentType, factory3);
            return factory3;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Stores the two arguments in entries and tokenIndex and sets tokensBuilt, leaving tagIndex as
     * the empty cache that createFactory fills.
     */
    public MediaIndex(ExtractorsFactory mediaConfig, SubtitleParser.Factory drmConfig) {
        this.entries = mediaConfig;
        this.tokenIndex = drmConfig;
        this.tagIndex = new HashMap<>();
        this.keyIndex = new HashMap<>();
        this.tokensBuilt = true;
    }

    // Builds a factory by reflection, with the data source factory when one is given.
    private static MediaSource.Factory newFactory(Class<? extends MediaSource.Factory> type, DataSource.Factory dataSourceFactory) {
        try {
            return dataSourceFactory == null ? type.getConstructor().newInstance()
                    : type.getConstructor(DataSource.Factory.class).newInstance(dataSourceFactory);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast unchecked, so any Throwable is thrown unchanged, while callers
        // can still write throw sneakyThrow(...) to satisfy flow analysis.
        throw (T) thrown;
    }
}
