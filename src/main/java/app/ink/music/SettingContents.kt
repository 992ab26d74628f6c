/*
 * Holds each settings entry's content as a composable lambda stored in an object property, so
 * every read returns the same lambda instance. Most lambdas just call the matching setting
 * composable with no arguments. Only paperPick holds its own logic: it builds a two-choice Pick
 * from the current paper flag and writes the choice back.
 */
package app.ink.music

import androidx.compose.runtime.Composable

/**
 * The properties are set up when the object is first accessed and are not reassigned afterwards.
 */
internal object SettingContents {
    internal val phoneSetting: @Composable () -> Unit = {
        PhoneSetting()
    }
    internal val serverSetting: @Composable () -> Unit = {
        ServerSetting()
    }
    internal val youTubeSetting: @Composable () -> Unit = {
        YouTubeSetting()
    }
    internal val extensionsSetting: @Composable () -> Unit = {
        ExtensionsSetting()
    }
    internal val filesSetting: @Composable () -> Unit = {
        FilesSetting()
    }
    internal val sizeSetting: @Composable () -> Unit = {
        SizeSetting()
    }
    internal val soundSetting: @Composable () -> Unit = {
        SoundSetting()
    }
    internal val transitionsSetting: @Composable () -> Unit = {
        TransitionsSetting()
    }
    internal val equalizerSetting: @Composable () -> Unit = {
        EqualizerSetting()
    }
    internal val similarSetting: @Composable () -> Unit = {
        SimilarSetting()
    }
    internal val blockedSetting: @Composable () -> Unit = {
        BlockedSetting()
    }
    internal val privateSetting: @Composable () -> Unit = {
        PrivateSetting()
    }
    internal val tourSetting: @Composable () -> Unit = {
        TourSetting()
    }
    internal val skipTalkingSetting: @Composable () -> Unit = {
        SkipTalkingSetting()
    }
    internal val discordSetting: @Composable () -> Unit = {
        DiscordSetting()
    }
    internal val listenBrainzSetting: @Composable () -> Unit = {
        ListenBrainzSetting()
    }
    internal val lastFmSetting: @Composable () -> Unit = {
        LastFmSetting()
    }
    internal val backupSetting: @Composable () -> Unit = {
        BackupSetting()
    }

    /** Black or white paper pick; picking index 1 turns paper on, then the look file is saved. */
    internal val paperPick: @Composable () -> Unit = {
        Pick(listOf("black" to !Ink.paper, "white" to Ink.paper), {
            // Picking index 0 (black) sets paper to false, and index 1 (white) sets it to true.
            // The save runs after the assignment, so the file records the new value.
            Ink.paper = it == 1; LookFile.save()
        })
    }
}
