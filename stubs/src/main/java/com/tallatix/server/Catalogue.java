// Part of the stand-in of the app's server: the catalogue, account and comments it starts with.
package com.tallatix.server;

/** The seed data: four books in three categories, a sample account, a few comments and book lists, a reader font. */
final class Catalogue {
    private Catalogue() {
    }

    static void seed(Data d) {
        d.categories.put("1", "乡村");
        d.categories.put("11", "田园生活");
        d.categories.put("2", "玄幻");
        d.categories.put("21", "东方玄幻");
        d.categories.put("3", "言情");
        d.categories.put("31", "现代言情");

        long now = d.now();
        Data.Book book = book(d, "1001", "青石村的春天", "林晚照", "1", "11", "male", "乡村,治愈,种田",
                "失业回乡的林小满，在青石村重新种起了奶奶留下的三亩水田。一个关于土地、邻里和重新出发的温暖故事。",
                false, 1200, "86%", now - 120 * Data.DAY, 0x7FB77E);
        book.free = true;
        chapter(book, "回村",
                "三月的风从山口吹进来，带着一点泥土的腥甜。林小满拖着行李箱走下班车，车轮在青石板路上磕出一串清脆的响声。",
                "村口那棵老槐树还在，只是树下的石磨换了新的木架子。几个老人坐在树荫里择菜，看见她，眯着眼睛认了半天。",
                "“这不是老林家的闺女吗？城里不待了？”",
                "小满笑着点头，说想回来看看。她没说的是，公司裁员名单上有她的名字，她在出租屋里坐了一整夜，天亮时忽然很想吃奶奶做的荠菜饺子。",
                "老屋的门锁已经生了锈，钥匙转了三圈才打开。院子里的杏树开了满枝的白花，风一吹，花瓣落在她肩上，像是谁在轻轻拍她。");
        chapter(book, "荒了的田",
                "奶奶去世后，家里的三亩水田一直租给隔壁的周叔。周叔前年进城带孙子，田就这么荒了下来。",
                "小满站在田埂上，看着齐膝高的野草，心里有些发慌。她小时候跟着奶奶插过秧，可那点记忆早就模糊了。",
                "“想种地？”身后传来一个声音。回头一看，是个皮肤晒得黝黑的年轻人，扛着锄头，裤腿上全是泥。",
                "他叫陈石头，是村里合作社的技术员，大学学的农学，毕业后又回了村。他蹲下来抓了一把土，在手里搓了搓：“土还行，就是得先翻一遍，晒上半个月。”",
                "那天傍晚，小满在本子上写下了回村后的第一个计划：把田种起来。");
        chapter(book, "第一季秧苗",
                "翻地那天，陈石头借来了合作社的小型旋耕机。机器轰隆隆地在田里来回走，翻起的泥土黑得发亮，几只白鹭远远地落在田埂上，等着啄食翻出来的虫子。",
                "小满学着开机器，手一抖就歪出去半米，惹得田边看热闹的孩子们哈哈大笑。她也跟着笑，笑完了又重新扶正把手。",
                "育秧的事是周婶教的。她从城里回来过清明，听说小满要种田，二话不说就挽起袖子下了地。“秧床要平，水要浅，芽头露出来才算成了一半。”",
                "半个月后，嫩绿的秧苗在塑料棚里密密地立着，像一片小小的草原。小满每天早晚去看两次，拍了照片发给城里的朋友。朋友回了一句：你现在看起来比上班时开心多了。");
        chapter(book, "春天的集市",
                "四月初八是青石村的老集。天还没亮，村道上就响起了三轮车的突突声，卖菜的、卖竹编的、卖麦芽糖的，把晒谷场挤得满满当当。",
                "小满摆了个小摊，卖她用院子里的杏花做的花茶，还有照奶奶的方子腌的酸豆角。第一个客人是村小学的王老师，一口气买了五罐。",
                "到了中午，摊子上的东西卖得精光。陈石头路过，看了看她空空的竹筐，说合作社正缺一个会上网卖货的人，问她愿不愿意试试。",
                "小满没有马上回答。她抬头看着远处的水田，秧苗已经插下去了，一行一行，整整齐齐，在风里轻轻摇晃。她想，春天大概就是这个样子吧——什么都刚刚开始。");

        book = book(d, "1002", "山河剑录", "沈北辰", "2", "21", "male", "修仙,热血,少年",
                "少年顾长风在河滩上捡到一柄刻着“山河”二字的断剑，从此踏上问剑之路。山河万里，剑心不改。",
                true, 3400, "91%", now - 30 * Data.DAY, 0x4A6FA5);
        book.freeChapters = 2;
        book.price = 12;
        chapter(book, "断剑",
                "暴雨过后的清晨，顾长风在河滩上捡到了一截断剑。剑身只剩一尺来长，锈迹斑斑，剑柄上却刻着两个清清楚楚的小字：山河。",
                "他是镇上铁匠铺的学徒，见过的刀剑不少，却从没见过这样的纹路。那些细细的线条像是活的，在阳光下微微流动，仿佛有水在里面游走。",
                "师父看了一眼，脸色就变了。他把门窗都关上，压低了声音说：“这东西你从哪里捡的，就放回哪里去。”",
                "可当天夜里，断剑自己在枕边亮了起来。一道清冷的声音在顾长风的脑海里响起：“三百年了，终于等到一个握得住我的人。”");
        chapter(book, "山门",
                "青云山在镇子北面三百里，山门建在云海之上。每年开春，山上都会派人下来，从各地挑选有灵根的少年。",
                "顾长风背着一个旧包袱，走了整整九天才到山脚。山门前的石阶有九百九十九级，排队的少年从山脚一直排到半山腰，有穿锦衣的世家子弟，也有和他一样赤着脚的穷孩子。",
                "测灵根的是一位白须老者。他把手按在顾长风的额头上，眉头慢慢皱了起来：“灵根驳杂，五行俱全，却样样不精。”",
                "周围响起一阵低低的笑声。就在老者准备摇头的时候，顾长风背上的包袱里，那截断剑轻轻震了一下，发出一声清越的剑鸣。老者的手停在了半空。");
        chapter(book, "试剑石",
                "外门弟子的第一课，是去后山的试剑石前站上一个时辰。那块石头高三丈，通体漆黑，上面密密麻麻全是历代弟子留下的剑痕。",
                "师兄说，能在石头上留下一道白痕的人，十个里面只有一个；能留下三寸深的剑痕的人，百年也出不了几个。",
                "轮到顾长风时，他没有拔剑，只是把断剑举起来，贴在石面上。断剑上的纹路一点点亮起，像是认出了什么老朋友。",
                "下一刻，整块试剑石从中间裂开了一道细缝。山风忽然停了，远处的钟声响了三下，所有人都转过头来看着他。");
        chapter(book, "夜雨",
                "那天夜里又下起了雨。顾长风住的柴房漏雨，他把断剑用油布裹好，抱在怀里坐到天亮。",
                "半夜时分，门外响起了轻轻的脚步声。一个黑衣人站在雨里，斗笠压得很低，声音沙哑：“把剑交出来，我饶你一命。”",
                "顾长风握紧了断剑。他不会什么剑法，只记得师父打铁时说过的一句话：铁要趁热打，人要站得直。",
                "雨越下越大。黑衣人拔剑的一瞬间，断剑里那道清冷的声音第一次笑了：“好小子，看好了，这一招叫——山河入梦。”");

        book = book(d, "1003", "梧桐巷的来信", "苏若溪", "3", "31", "female", "书信,温情,都市",
                "一只被遗忘的旧信箱，连起了两个相隔二十年的人。梧桐叶落的时候，信就到了。",
                false, 2100, "88%", now - 200 * Data.DAY, 0xC98B5E);
        book.freeChapters = 1;
        book.price = 10;
        book.wholePrice = 25;
        chapter(book, "旧信箱",
                "许知夏搬进梧桐巷十七号的第一天，就注意到了门口那只绿色的旧信箱。油漆剥落了大半，投信口上挂着一把小铜锁，锁眼里塞满了灰。",
                "房东说这信箱早就不用了，邮递员现在都直接把快递放进楼下的柜子里。可第二天早上，知夏在信箱的缝隙里看见了一角白色的信封。",
                "信封上没有邮票，也没有地址，只写着一行清秀的钢笔字：给住在十七号的人。",
                "她犹豫了很久，最后还是拆开了。信里只有短短几句话：今天梧桐叶开始黄了，巷口的馄饨店换了新招牌。你那边，也是秋天吗？");
        chapter(book, "回信",
                "知夏在书桌前坐了一个晚上，写了又撕，撕了又写。最后她只写了三行：是秋天。馄饨店的招牌是红色的，老板娘说下个月要涨价。你是谁？",
                "她把信塞进信箱，又觉得自己有些可笑。可是三天后，回信真的来了。",
                "写信的人说，他叫沈默，是一个修钟表的学徒，住在巷子另一头。他说巷口的馄饨店明明是蓝色招牌，老板娘刚生了孩子，怎么会涨价呢？",
                "知夏盯着信纸上的日期看了很久。那上面写着的年份，比今年早了整整二十年。");
        chapter(book, "雨天的书店",
                "为了弄清楚这件事，知夏去了巷子尽头的旧书店。书店的老板是个戴老花镜的老人，正坐在门口听收音机里的评书。",
                "“修钟表的？”老人想了想，“二十年前巷子里是有一家钟表铺，老师傅带着一个徒弟，那孩子字写得好看，常帮街坊写信。”",
                "“后来呢？”",
                "“后来钟表铺关了，那孩子去了南方，再也没回来过。”老人关掉收音机。外面下起了小雨，雨点打在梧桐叶上，沙沙作响。知夏忽然觉得，那些信也许不是写给她的，而是写给某一个还没有到来的秋天。");
        chapter(book, "见面",
                "最后一封信里，沈默说他要走了，去很远的地方学手艺。他说如果有一天回来，想去巷口的馄饨店吃一碗馄饨，加很多很多香菜。",
                "那年冬至，知夏一个人去了馄饨店。店里的招牌已经换成了红色，老板娘的女儿在收银台后面写作业。",
                "门口的风铃响了一声。一个头发有些花白的男人走进来，手里拿着一只旧怀表。他在她对面坐下，对老板娘说：“一碗馄饨，多放香菜。”",
                "知夏抬起头。窗外的梧桐树光秃秃的，枝头却挂着一片迟迟不肯落下的黄叶。她想，有些信，大概真的会在合适的时候送到。");

        book = book(d, "1004", "稻田守望者", "林晚照", "1", "11", "female", "乡村,童年,治愈",
                "一个稻草人，守着一片稻田，也守着一个孩子整个夏天的秘密。",
                true, 800, "79%", now - 10 * Data.DAY, 0xD9B44A);
        book.free = true;
        chapter(book, "稻草人",
                "阿禾八岁那年夏天，爷爷在稻田中央立了一个稻草人。它戴着一顶破草帽，穿着爷爷年轻时的蓝布褂子，两只袖子在风里一甩一甩的。",
                "“它叫守望。”爷爷说，“麻雀来了，它替我们赶；下雨了，它替我们看。”",
                "阿禾觉得这个名字很好听。每天放学，她都要跑到田埂上，跟守望说一会儿话：今天老师表扬了她的作文，同桌又借了她的橡皮没还，村口的大黄狗生了五只小狗。",
                "守望当然不会说话。可是风吹过稻田的时候，稻浪一层一层地涌过来，它的草帽就会轻轻点一下头。");
        chapter(book, "夏夜",
                "七月的晚上，田里的青蛙叫得格外响。阿禾睡不着，偷偷溜出家门，提着一盏小马灯走到田边。",
                "萤火虫从稻叶间飞起来，一闪一闪的，像是有人把星星撒在了田里。守望站在那片光点中间，影子被马灯拉得很长很长。",
                "阿禾在它脚边坐下，小声说出了那个谁也没告诉过的秘密：爸爸妈妈在城里打工，已经两年没有回家过年了。她有时候会忘记他们的样子。",
                "那天晚上起了风。第二天早上，爷爷在守望的口袋里发现了一张折得整整齐齐的纸条，上面是阿禾歪歪扭扭的字：请替我记住他们。");
        chapter(book, "丰收",
                "九月，稻子熟了。金黄的稻穗压弯了秆，整片田野像是铺了一层厚厚的金毯子。",
                "开镰那天，村口停下了一辆大巴车。阿禾正蹲在田埂上捡稻穗，听见有人喊她的小名。她抬起头，看见两个熟悉又陌生的身影，正沿着田埂朝她跑过来。",
                "爷爷站在田中央，摘下草帽擦了擦汗，冲稻草人眨了眨眼睛。",
                "那天的晚饭，一家人围坐在院子里，吃上了新米煮的饭。阿禾偷偷留了一小碗，放在田埂上守望的脚边。她说，这是给守望的，谢谢它这个夏天一直替她看着。");

        Data.User demo = new Data.User(d.nextUserId++, "demo", "示例读者");
        demo.registered = true;
        demo.phone = "13800000000";
        d.setPassword(demo, "demo123");
        d.users.put(demo.name, demo);

        comment(d, "1001", "qingqing", "青青子衿", "读着很治愈", "看到小满回村那一章，想起了我奶奶家的老屋，院子里也有一棵杏树。", now - 5 * Data.DAY, 6);
        comment(d, "1002", "jianke", "剑客", "断剑有意思", "山河入梦这一招什么时候能看到全貌？催更催更！", now - 2 * Data.DAY, 11);
        comment(d, "1003", "yuxiang", "雨巷", "结尾哭了", "最后那碗多放香菜的馄饨，太温柔了。", now - 9 * Data.DAY, 8);
        comment(d, "1004", "demo", "示例读者", "守望", "稻草人替孩子记住爸爸妈妈，好暖的设定。", now - 3 * 60 * Data.MINUTE, 3);

        d.listLabels.put(1, "温暖治愈");
        d.listLabels.put(2, "热血追更");
        bookList(d, 1, "乡土暖心好书", "田埂、稻浪和老屋，适合安静的晚上慢慢读。", 1, 12, now - 20 * Data.DAY, "1001", "1004");
        bookList(d, 2, "周末追更不停", "一本修仙少年，一本跨越二十年的书信，周末刚好读完。", 2, 8, now - 3 * Data.DAY, "1002", "1003");

        d.fonts.put("1", new Data.Font(1, "DejaVu Sans Mono Oblique", "DejaVuSansMono-Oblique"));
    }

    private static Data.Book book(Data d, String id, String name, String author, String categoryId, String subId,
                                  String gender, String tags, String intro, boolean serial, int views, String rate,
                                  long created, int color) {
        Data.Book book = new Data.Book();
        book.id = id;
        book.name = name;
        book.author = author;
        book.categoryId = categoryId;
        book.categoryName = d.categories.get(categoryId);
        book.subId = subId;
        book.subName = d.categories.get(subId);
        book.gender = gender;
        book.tags = tags;
        book.intro = intro;
        book.serial = serial;
        book.baseViews = views;
        book.rate = rate;
        book.created = created;
        book.color = color;
        d.books.put(id, book);
        return book;
    }

    private static void chapter(Data.Book book, String title, String... paragraphs) {
        int num = book.chapters.size() + 1;
        String id = book.id + String.format("%03d", num);
        long updated = book.serial ? book.created + num * 7 * Data.DAY : book.created;
        book.chapters.add(new Data.Chapter(id, num, "第" + "一二三四五六七八九十".charAt(num - 1) + "章 " + title,
                String.join("\n", paragraphs), Math.min(updated, System.currentTimeMillis())));
    }

    private static void comment(Data d, String bookId, String user, String nick, String title, String content,
                                long time, int zans) {
        Data.Comment comment = new Data.Comment(d.nextCommentId++, bookId, "", user, nick, title, content, time, false);
        for (int i = 0; i < zans; i++) {
            comment.zans.add("reader" + i);
        }
        d.comments.add(comment);
    }

    private static void bookList(Data d, int id, String title, String recommendation, int labelId, int favorites,
                                 long created, String... bookIds) {
        Data.BookList list = new Data.BookList(id, "demo", title, recommendation, labelId, created);
        list.favorites = favorites;
        for (String bookId : bookIds) {
            list.bookIds.add(bookId);
        }
        d.bookLists.add(list);
    }
}
