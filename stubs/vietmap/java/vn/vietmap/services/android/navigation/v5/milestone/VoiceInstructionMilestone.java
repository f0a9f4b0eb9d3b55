// Stand-in for the Vietmap navigation SDK: a milestone at which a voice instruction is due.
package vn.vietmap.services.android.navigation.v5.milestone;

public class VoiceInstructionMilestone extends Milestone {
}
