package com.jaldetra.BloBallLite;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int iconlite=0x7f020001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int ads=0x7f040000;
        public static final int ambient_crowd=0x7f040001;
        public static final int atlas=0x7f040002;
        public static final int ball_bounce=0x7f040003;
        public static final int ball_kick=0x7f040004;
        public static final int ballmtl=0x7f040005;
        public static final int ballobj=0x7f040006;
        public static final int bleather=0x7f040007;
        public static final int boo=0x7f040008;
        public static final int cheer=0x7f040009;
        public static final int credits=0x7f04000a;
        public static final int crowdfb=0x7f04000b;
        public static final int de_instruct=0x7f04000c;
        public static final int de_netgames=0x7f04000d;
        public static final int de_rules=0x7f04000e;
        public static final int de_settings=0x7f04000f;
        public static final int de_strings=0x7f040010;
        public static final int de_whatsnew=0x7f040011;
        public static final int double_whistle=0x7f040012;
        public static final int es_instruct=0x7f040013;
        public static final int es_netgames=0x7f040014;
        public static final int es_rules=0x7f040015;
        public static final int es_settings=0x7f040016;
        public static final int es_strings=0x7f040017;
        public static final int es_whatsnew=0x7f040018;
        public static final int font=0x7f040019;
        public static final int fr_instruct=0x7f04001a;
        public static final int fr_netgames=0x7f04001b;
        public static final int fr_rules=0x7f04001c;
        public static final int fr_settings=0x7f04001d;
        public static final int fr_strings=0x7f04001e;
        public static final int fr_whatsnew=0x7f04001f;
        public static final int grassdark=0x7f040020;
        public static final int grasslight=0x7f040021;
        public static final int instruct=0x7f040022;
        public static final int it_instruct=0x7f040023;
        public static final int it_netgames=0x7f040024;
        public static final int it_rules=0x7f040025;
        public static final int it_settings=0x7f040026;
        public static final int it_strings=0x7f040027;
        public static final int it_whatsnew=0x7f040028;
        public static final int jtronscn=0x7f040029;
        public static final int leather=0x7f04002a;
        public static final int legals=0x7f04002b;
        public static final int lobalobj=0x7f04002c;
        public static final int loplyobj=0x7f04002d;
        public static final int loscflgr=0x7f04002e;
        public static final int losofmtl=0x7f04002f;
        public static final int losofobj=0x7f040030;
        public static final int netgames=0x7f040031;
        public static final int nl_instruct=0x7f040032;
        public static final int nl_netgames=0x7f040033;
        public static final int nl_rules=0x7f040034;
        public static final int nl_settings=0x7f040035;
        public static final int nl_strings=0x7f040036;
        public static final int nl_whatsnew=0x7f040037;
        public static final int player_blow=0x7f040038;
        public static final int player_impact=0x7f040039;
        public static final int playmtl=0x7f04003a;
        public static final int playobj=0x7f04003b;
        public static final int pt_instruct=0x7f04003c;
        public static final int pt_netgames=0x7f04003d;
        public static final int pt_rules=0x7f04003e;
        public static final int pt_settings=0x7f04003f;
        public static final int pt_strings=0x7f040040;
        public static final int pt_whatsnew=0x7f040041;
        public static final int rails=0x7f040042;
        public static final int rules=0x7f040043;
        public static final int settings=0x7f040044;
        public static final int single_whistle=0x7f040045;
        public static final int socfldgr=0x7f040046;
        public static final int socflg=0x7f040047;
        public static final int socflmtl=0x7f040048;
        public static final int socflobj=0x7f040049;
        public static final int socglmtl=0x7f04004a;
        public static final int socglobj=0x7f04004b;
        public static final int socgoal=0x7f04004c;
        public static final int stadium=0x7f04004d;
        public static final int stadmtl=0x7f04004e;
        public static final int stadobj=0x7f04004f;
        public static final int strings=0x7f040050;
        public static final int trophy=0x7f040051;
        public static final int vlplyobj=0x7f040052;
        public static final int vlsofobj=0x7f040053;
        public static final int whatsnew=0x7f040054;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int app_name_lite=0x7f050001;
        public static final int buy_button=0x7f050004;
        public static final int quit_button=0x7f050005;
        public static final int unlicensed_dialog_body=0x7f050003;
        public static final int unlicensed_dialog_title=0x7f050002;
    }
}
