/*
 * Maintains the list of authors attached to a column, question or post and builds the author view
 * shown for that content. Saving runs a fixed chain: the target must exist, the request items are
 * normalized and validated, the author profiles are loaded, stored ContentAuthorBinding records
 * are compared by target-author key, and then the primary internal author's username is copied
 * onto the column or question spec. Reading loads stored bindings and joins each one with its
 * author profile. When no binding is stored, it builds one virtual primary binding from the
 * content's own author field. Target type and name are checked synchronously, so bad values throw
 * before any reactive pipeline is returned.
 */
package com.dravelor.knowsphere.pro.service.impl;

import com.dravelor.knowsphere.pro.extension.AuthorProfile;
import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.extension.ContentAuthorBinding;
import com.dravelor.knowsphere.pro.extension.Question;
import com.dravelor.knowsphere.pro.service.AuthorProfileService;
import com.dravelor.knowsphere.pro.service.ContentAuthorBindingService;
import com.dravelor.knowsphere.pro.vo.AuthorBindingSaveRequest;
import com.dravelor.knowsphere.pro.vo.EffectiveAuthorBinding;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

@Slf4j
@Service
@RequiredArgsConstructor
public class ContentAuthorBindingServiceImpl implements ContentAuthorBindingService {
    /**
     * Upper limit for the summed revenue ratios of participating authors, and the ratio every
     * virtual binding reports.
     */
    private static final BigDecimal ONE_HUNDRED = BigDecimal.valueOf(100);
    /**
     * Prepended to a username to form the profile-name field of virtual bindings, which are built
     * from a user account instead of a stored profile.
     */
    private static final String VIRTUAL_INTERNAL_PREFIX = "__virtual_internal__/";

    /**
     * Used to read, create, update and delete bindings and to fetch the column, question, post and
     * user records.
     */
    private final ReactiveExtensionClient client;
    private final AuthorProfileService authorProfileService;

    /**
     * An empty or null item list passes validation as an empty list, so saving it deletes every
     * stored binding and clears the mirrored author field.
     */
    @Override
    public Mono<List<ContentAuthorBinding>> saveBindings(String targetType, String targetName,
                                                         List<AuthorBindingSaveRequest.AuthorBindingItem> items) {
        String normalizedTargetType = normalizeTargetType(targetType);
        String normalizedTargetName = requireTargetName(targetName);

        // Validation is deferred until the existence check completes, and exceptions thrown inside
        // it reach the caller as error signals. The final re-read returns bindings in comparator
        // order rather than request order.
        return assertTargetExists(normalizedTargetType, normalizedTargetName)
            .then(Mono.defer(() -> validateItems(normalizedTargetType, normalizedTargetName, items)))
            .flatMap(resolvedItems -> listBindings(normalizedTargetType, normalizedTargetName)
                .collectList()
                .flatMap(existingBindings -> syncBindings(normalizedTargetType, normalizedTargetName, existingBindings, resolvedItems))
                .then(syncLegacyMirror(normalizedTargetType, normalizedTargetName, resolvedItems))
                .then(listBindings(normalizedTargetType, normalizedTargetName).collectList()));
    }

    /**
     * Bindings are deleted one at a time, then the mirror is cleared with an empty list. A missing
     * column or question is reported only by the mirror step, after the deletions have run.
     */
    @Override
    public Mono<Void> deleteBindings(String targetType, String targetName) {
        String normalizedTargetType = normalizeTargetType(targetType);
        String normalizedTargetName = requireTargetName(targetName);

        return listBindings(normalizedTargetType, normalizedTargetName)
            .concatMap(binding -> client.delete(binding).then())
            .then(syncLegacyMirror(normalizedTargetType, normalizedTargetName, List.of()))
            .then();
    }

    /**
     * The query passes Sort.unsorted, so all ordering comes from bindingComparator applied to the
     * results in memory.
     */
    @Override
    public Flux<ContentAuthorBinding> listBindings(String targetType, String targetName) {
        String normalizedTargetType = normalizeTargetType(targetType);
        String normalizedTargetName = requireTargetName(targetName);

        return client.listAll(ContentAuthorBinding.class, bindingOptions(normalizedTargetType, normalizedTargetName), Sort.unsorted())
            .sort(bindingComparator());
    }

    /**
     * Fetches the content record by type and passes it to the matching overload. A missing record
     * becomes an IllegalArgumentException signal rather than an empty list.
     */
    @Override
    public Mono<List<EffectiveAuthorBinding>> listEffectiveBindings(String targetType, String targetName) {
        String normalizedTargetType = normalizeTargetType(targetType);
        String normalizedTargetName = requireTargetName(targetName);
        return switch (normalizedTargetType) {
            case "column" -> client.fetch(Column.class, normalizedTargetName)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("专栏不存在: " + normalizedTargetName)))
                .flatMap(this::listEffectiveBindings);
            case "question" -> client.fetch(Question.class, normalizedTargetName)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("问答不存在: " + normalizedTargetName)))
                .flatMap(this::listEffectiveBindings);
            case "post" -> client.fetch(Post.class, normalizedTargetName)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("文章不存在: " + normalizedTargetName)))
                .flatMap(this::listEffectiveBindings);
            default -> Mono.error(new IllegalArgumentException("不支持的内容类型: " + normalizedTargetType));
        };
    }

    /**
     * A null column or one without a metadata name gives an empty list. Stored bindings take
     * precedence, and the spec fallback is used only when none exist.
     */
    @Override
    public Mono<List<EffectiveAuthorBinding>> listEffectiveBindings(Column column) {
        if (column == null || column.getMetadata() == null || !StringUtils.hasText(column.getMetadata().getName())) {
            return Mono.just(List.of());
        }
        String targetName = column.getMetadata().getName();
        return listBindings("column", targetName)
            .collectList()
            .flatMap(bindings -> {
                // Fallback applies only when no binding is stored, so one stored coauthor alone
                // hides the column's authorUsername.
                if (!bindings.isEmpty()) {
                    return toEffectiveBindings(bindings);
                }
                return fallbackForColumn(column)
                    .map(List::of)
                    .defaultIfEmpty(List.of());
            });
    }

    /**
     * Follows the column overload, except the fallback author is the question's answerer.
     */
    @Override
    public Mono<List<EffectiveAuthorBinding>> listEffectiveBindings(Question question) {
        if (question == null || question.getMetadata() == null || !StringUtils.hasText(question.getMetadata().getName())) {
            return Mono.just(List.of());
        }
        String targetName = question.getMetadata().getName();
        return listBindings("question", targetName)
            .collectList()
            .flatMap(bindings -> {
                if (!bindings.isEmpty()) {
                    return toEffectiveBindings(bindings);
                }
                return fallbackForQuestion(question)
                    .map(List::of)
                    .defaultIfEmpty(List.of());
            });
    }

    /**
     * Follows the column overload, except the fallback author is the post owner resolved by
     * resolvePostOwner.
     */
    @Override
    public Mono<List<EffectiveAuthorBinding>> listEffectiveBindings(Post post) {
        if (post == null || post.getMetadata() == null || !StringUtils.hasText(post.getMetadata().getName())) {
            return Mono.just(List.of());
        }
        String targetName = post.getMetadata().getName();
        return listBindings("post", targetName)
            .collectList()
            .flatMap(bindings -> {
                if (!bindings.isEmpty()) {
                    return toEffectiveBindings(bindings);
                }
                return fallbackForPost(post)
                    .map(List::of)
                    .defaultIfEmpty(List.of());
            });
    }

    /**
     * Matches by target-author key. Example: stored keys {A,B} and desired keys {B,C} delete A,
     * replace B's spec and create C. Deletions run before any create or update.
     */
    private Mono<Void> syncBindings(String targetType,
                                    String targetName,
                                    List<ContentAuthorBinding> existingBindings,
                                    List<ResolvedBindingItem> resolvedItems) {
        Map<String, ContentAuthorBinding> existingMap = existingBindings.stream()
            .collect(Collectors.toMap(ContentAuthorBinding::getTargetAuthorKey, binding -> binding, (left, right) -> left, LinkedHashMap::new));
        Set<String> desiredKeys = resolvedItems.stream()
            .map(ResolvedBindingItem::targetAuthorKey)
            .collect(Collectors.toSet());

        Mono<Void> deleteRemoved = Flux.fromIterable(existingBindings)
            .filter(binding -> !desiredKeys.contains(binding.getTargetAuthorKey()))
            .concatMap(binding -> client.delete(binding).then())
            .then();

        Mono<Void> upsertDesired = Flux.fromIterable(resolvedItems)
            .concatMap(item -> {
                ContentAuthorBinding existing = existingMap.get(item.targetAuthorKey());
                if (existing == null) {
                    return client.create(newBinding(targetType, targetName, item)).then();
                }
                // Replaces the whole spec with one built from the request, so fields not carried
                // by the request item are not kept.
                existing.setSpec(toBindingSpec(item));
                return client.update(existing).then();
            })
            .then();

        return deleteRemoved.then(upsertDesired);
    }

    /**
     * Sets only generateName, so the server assigns the final name with the "author-binding-"
     * prefix.
     */
    private ContentAuthorBinding newBinding(String targetType, String targetName, ResolvedBindingItem item) {
        ContentAuthorBinding binding = new ContentAuthorBinding();
        binding.setMetadata(new Metadata());
        binding.getMetadata().setGenerateName("author-binding-");
        binding.setSpec(toBindingSpec(item));
        binding.getSpec().setTargetType(targetType);
        binding.getSpec().setTargetName(targetName);
        return binding;
    }

    /**
     * The profile name is taken from the loaded profile's metadata rather than from the request
     * string.
     */
    private ContentAuthorBinding.ContentAuthorBindingSpec toBindingSpec(ResolvedBindingItem item) {
        ContentAuthorBinding.ContentAuthorBindingSpec spec = new ContentAuthorBinding.ContentAuthorBindingSpec();
        spec.setTargetType(item.targetType());
        spec.setTargetName(item.targetName());
        spec.setAuthorProfileName(item.profile().getMetadata().getName());
        spec.setRole(item.role());
        spec.setDisplayOrder(item.displayOrder());
        spec.setParticipatesInRevenue(item.participatesInRevenue());
        spec.setRevenueRatio(item.revenueRatio());
        spec.setRemark(item.remark());
        return spec;
    }

    /**
     * concatMap keeps the input order, so the result follows the comparator order from
     * listBindings.
     */
    private Mono<List<EffectiveAuthorBinding>> toEffectiveBindings(List<ContentAuthorBinding> bindings) {
        return Flux.fromIterable(bindings)
            .concatMap(this::toEffectiveBinding)
            .collectList();
    }

    /**
     * A binding whose profile cannot be found is kept as a dangling entry instead of being
     * dropped.
     */
    private Mono<EffectiveAuthorBinding> toEffectiveBinding(ContentAuthorBinding binding) {
        String authorProfileName = binding.getSpec().getAuthorProfileName();
        return authorProfileService.get(authorProfileName)
            .map(profile -> buildBoundAuthor(binding, profile))
            .switchIfEmpty(Mono.fromSupplier(() -> buildDanglingBinding(binding)));
    }

    /**
     * Display name falls back from the profile display name, to the username, to the profile's
     * metadata name. Example: blank display name and username "alice" give "alice". The last
     * constructor argument is false here and true for virtual bindings.
     */
    private EffectiveAuthorBinding buildBoundAuthor(ContentAuthorBinding binding, AuthorProfile profile) {
        ContentAuthorBinding.ContentAuthorBindingSpec spec = binding.getSpec();
        AuthorProfile.AuthorProfileSpec profileSpec = profile.getSpec();
        String username = profileSpec != null ? profileSpec.getUsername() : null;
        String displayName = profileSpec != null && StringUtils.hasText(profileSpec.getDisplayName())
            ? profileSpec.getDisplayName()
            : StringUtils.hasText(username) ? username : profile.getMetadata().getName();
        return new EffectiveAuthorBinding(
            spec.getTargetType(),
            spec.getTargetName(),
            profile.getMetadata().getName(),
            profileSpec != null ? profileSpec.getAuthorType() : null,
            username,
            displayName,
            profileSpec != null ? profileSpec.getAvatar() : null,
            profileSpec != null ? profileSpec.getBio() : null,
            profileSpec != null ? profileSpec.getTitle() : null,
            spec.getRole(),
            spec.getDisplayOrder(),
            spec.getParticipatesInRevenue(),
            spec.getRevenueRatio(),
            false
        );
    }

    /**
     * With no profile, the stored profile name serves as both the profile reference and the
     * display name, and all profile-derived fields are null.
     */
    private EffectiveAuthorBinding buildDanglingBinding(ContentAuthorBinding binding) {
        ContentAuthorBinding.ContentAuthorBindingSpec spec = binding.getSpec();
        return new EffectiveAuthorBinding(
            spec.getTargetType(),
            spec.getTargetName(),
            spec.getAuthorProfileName(),
            null,
            null,
            spec.getAuthorProfileName(),
            null,
            null,
            null,
            spec.getRole(),
            spec.getDisplayOrder(),
            spec.getParticipatesInRevenue(),
            spec.getRevenueRatio(),
            false
        );
    }

    /**
     * Reads the same authorUsername field that syncLegacyMirror writes, trimmed; a blank value
     * gives no fallback.
     */
    private Mono<EffectiveAuthorBinding> fallbackForColumn(Column column) {
        String username = column.getSpec() != null ? trimToNull(column.getSpec().getAuthorUsername()) : null;
        if (!StringUtils.hasText(username)) {
            return Mono.empty();
        }
        return buildVirtualInternalBinding("column", column.getMetadata().getName(), username);
    }

    /**
     * Uses the question's trimmed answerer, the field syncLegacyMirror writes for questions.
     */
    private Mono<EffectiveAuthorBinding> fallbackForQuestion(Question question) {
        String username = question.getSpec() != null ? trimToNull(question.getSpec().getAnswerer()) : null;
        if (!StringUtils.hasText(username)) {
            return Mono.empty();
        }
        return buildVirtualInternalBinding("question", question.getMetadata().getName(), username);
    }

    private Mono<EffectiveAuthorBinding> fallbackForPost(Post post) {
        String username = resolvePostOwner(post);
        if (!StringUtils.hasText(username)) {
            return Mono.empty();
        }
        return buildVirtualInternalBinding("post", post.getMetadata().getName(), username);
    }

    /**
     * If no User record matches, the binding is still built, with the username as display name and
     * no avatar or bio.
     */
    private Mono<EffectiveAuthorBinding> buildVirtualInternalBinding(String targetType,
                                                                     String targetName,
                                                                     String username) {
        return client.fetch(User.class, username)
            .map(user -> buildVirtualBindingFromUser(targetType, targetName, username, user))
            .switchIfEmpty(Mono.fromSupplier(() -> buildVirtualBinding(targetType, targetName, username, username, null, null, null)));
    }

    /**
     * A blank user display name keeps the username. A null user spec leaves avatar and bio null.
     */
    private EffectiveAuthorBinding buildVirtualBindingFromUser(String targetType,
                                                               String targetName,
                                                               String username,
                                                               User user) {
        String displayName = username;
        String avatar = null;
        String bio = null;
        if (user.getSpec() != null) {
            if (StringUtils.hasText(user.getSpec().getDisplayName())) {
                displayName = user.getSpec().getDisplayName();
            }
            avatar = user.getSpec().getAvatar();
            bio = user.getSpec().getBio();
        }
        return buildVirtualBinding(targetType, targetName, username, displayName, avatar, bio, null);
    }

    /**
     * Virtual bindings always use author type "internal", role "primary", order 0, revenue
     * participation TRUE and ratio 100. Example: username "alice" gives profile name
     * "__virtual_internal__/alice".
     */
    private EffectiveAuthorBinding buildVirtualBinding(String targetType,
                                                       String targetName,
                                                       String username,
                                                       String displayName,
                                                       String avatar,
                                                       String bio,
                                                       String title) {
        return new EffectiveAuthorBinding(
            targetType,
            targetName,
            VIRTUAL_INTERNAL_PREFIX + username,
            "internal",
            username,
            displayName,
            avatar,
            bio,
            title,
            "primary",
            0,
            Boolean.TRUE,
            ONE_HUNDRED,
            true
        );
    }

    /**
     * Copies the primary author onto the legacy single-author field of columns and questions.
     * Posts are left unchanged.
     */
    private Mono<Void> syncLegacyMirror(String targetType,
                                        String targetName,
                                        List<ResolvedBindingItem> resolvedItems) {
        // When items are non-empty, validatePrimaryCount has already ensured exactly one primary.
        // With an empty list, primary is null.
        ResolvedBindingItem primary = resolvedItems.stream()
            .filter(item -> "primary".equals(item.role()))
            .findFirst()
            .orElse(null);
        // A primary with a non-internal profile also yields null, so the field is cleared rather
        // than left holding an earlier username.
        String internalUsername = primary != null && primary.profile().isInternal()
            ? primary.profile().getSpec().getUsername()
            : null;

        return switch (targetType) {
            case "column" -> client.fetch(Column.class, targetName)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("专栏不存在: " + targetName)))
                .flatMap(column -> {
                    // A column with a null spec is still updated, but nothing in it changes.
                    if (column.getSpec() != null) {
                        column.getSpec().setAuthorUsername(internalUsername);
                    }
                    return client.update(column).then();
                });
            case "question" -> client.fetch(Question.class, targetName)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("问答不存在: " + targetName)))
                .flatMap(question -> {
                    if (question.getSpec() != null) {
                        question.getSpec().setAnswerer(internalUsername);
                    }
                    return client.update(question).then();
                });
            case "post" -> Mono.empty();
            default -> Mono.error(new IllegalArgumentException("不支持的内容类型: " + targetType));
        };
    }

    /**
     * Validation that needs only request data runs before any profile is fetched. Question and
     * revenue rules run afterwards because they depend on the loaded profiles.
     */
    private Mono<List<ResolvedBindingItem>> validateItems(String targetType,
                                                          String targetName,
                                                          List<AuthorBindingSaveRequest.AuthorBindingItem> items) {
        // The list is copied so later steps never work on the caller's list.
        List<AuthorBindingSaveRequest.AuthorBindingItem> safeItems = items == null ? List.of() : new ArrayList<>(items);
        if (safeItems.isEmpty()) {
            return Mono.just(List.of());
        }

        List<NormalizedBindingItem> normalizedItems = normalizeItems(targetType, safeItems);
        validatePrimaryCount(normalizedItems);
        validateNoDuplicates(normalizedItems);

        return resolveProfiles(normalizedItems)
            .map(profileMap -> {
                List<ResolvedBindingItem> resolvedItems = normalizedItems.stream()
                    .map(item -> toResolvedItem(item, targetName, profileMap.get(item.authorProfileName())))
                    .toList();
                validateQuestionPrimary(targetType, resolvedItems);
                validateRevenueRules(resolvedItems);
                return resolvedItems;
            });
    }

    /**
     * Trims every text field and applies defaults. Any invalid item aborts the whole request.
     */
    private List<NormalizedBindingItem> normalizeItems(String targetType,
                                                       List<AuthorBindingSaveRequest.AuthorBindingItem> items) {
        List<NormalizedBindingItem> normalizedItems = new ArrayList<>();
        for (int index = 0; index < items.size(); index++) {
            AuthorBindingSaveRequest.AuthorBindingItem item = items.get(index);
            if (item == null) {
                throw new IllegalArgumentException("作者绑定项不能为空");
            }
            String authorProfileName = trimToNull(item.getAuthorProfileName());
            if (!StringUtils.hasText(authorProfileName)) {
                throw new IllegalArgumentException("作者档案名称不能为空");
            }
            String role = trimToNull(item.getRole());
            // Role matching is exact and case-sensitive after trimming, so "Primary" is rejected.
            if (!"primary".equals(role) && !"coauthor".equals(role)) {
                throw new IllegalArgumentException("作者角色必须是 primary 或 coauthor");
            }
            Boolean participatesInRevenue = item.getParticipatesInRevenue();
            BigDecimal revenueRatio = item.getRevenueRatio();
            // A ratio is kept only when participation is exactly TRUE. For false or null it is set
            // to null, so the revenue check ignores it.
            if (!Boolean.TRUE.equals(participatesInRevenue)) {
                revenueRatio = null;
            }
            normalizedItems.add(new NormalizedBindingItem(
                targetType,
                authorProfileName,
                role,
                item.getDisplayOrder() != null ? item.getDisplayOrder() : index,
                participatesInRevenue,
                revenueRatio,
                trimToNull(item.getRemark())
            ));
        }
        return normalizedItems;
    }

    /**
     * Zero primaries and two or more primaries are both rejected.
     */
    private void validatePrimaryCount(List<NormalizedBindingItem> items) {
        long primaryCount = items.stream().filter(item -> "primary".equals(item.role())).count();
        if (primaryCount != 1) {
            throw new IllegalArgumentException("同一内容必须且只能有一个主作者");
        }
    }

    /**
     * Runs on trimmed names, so " a" and "a" count as duplicates.
     */
    private void validateNoDuplicates(List<NormalizedBindingItem> items) {
        Set<String> uniqueNames = items.stream()
            .map(NormalizedBindingItem::authorProfileName)
            .collect(Collectors.toSet());
        if (uniqueNames.size() != items.size()) {
            throw new IllegalArgumentException("同一内容不能重复绑定同一个作者档案");
        }
    }

    /**
     * Profiles are fetched in request order through getRequired and keyed by their metadata name.
     * The lookup in validateItems uses the trimmed request name, so the two must match.
     */
    private Mono<Map<String, AuthorProfile>> resolveProfiles(List<NormalizedBindingItem> items) {
        Collection<String> profileNames = items.stream()
            .map(NormalizedBindingItem::authorProfileName)
            .toList();
        return Flux.fromIterable(profileNames)
            .concatMap(authorProfileService::getRequired)
            .collectMap(profile -> profile.getMetadata().getName(), profile -> profile, LinkedHashMap::new);
    }

    /**
     * The target-author key built here is what syncBindings compares against stored bindings to
     * decide between update and create.
     */
    private ResolvedBindingItem toResolvedItem(NormalizedBindingItem item,
                                               String targetName,
                                               AuthorProfile profile) {
        // A null profile means the name lookup in the loaded map failed, and the whole save is
        // rejected.
        if (profile == null) {
            throw new IllegalArgumentException("作者档案不存在: " + item.authorProfileName());
        }
        return new ResolvedBindingItem(
            item.targetType(),
            targetName,
            item.authorProfileName(),
            ContentAuthorBinding.buildTargetAuthorKey(item.targetType(), targetName, item.authorProfileName()),
            item.role(),
            item.displayOrder(),
            item.participatesInRevenue(),
            item.revenueRatio(),
            item.remark(),
            profile
        );
    }

    /**
     * Only question targets are checked: their primary author must have an internal profile.
     * Coauthors may be external.
     */
    private void validateQuestionPrimary(String targetType, List<ResolvedBindingItem> items) {
        if (!"question".equals(targetType)) {
            return;
        }
        items.stream()
            .filter(item -> "primary".equals(item.role()))
            .filter(item -> !item.profile().isInternal())
            .findFirst()
            .ifPresent(item -> {
                throw new IllegalArgumentException("问答主答作者必须是内部作者");
            });
    }

    /**
     * Each participant needs a ratio above zero, and the total may not exceed 100. Example: 60
     * plus 40 passes at 100, while 60 plus 50 fails at 110. A total below 100 is allowed.
     */
    private void validateRevenueRules(List<ResolvedBindingItem> items) {
        BigDecimal sum = BigDecimal.ZERO;
        for (ResolvedBindingItem item : items) {
            if (!Boolean.TRUE.equals(item.participatesInRevenue())) {
                continue;
            }
            if (item.revenueRatio() == null || item.revenueRatio().compareTo(BigDecimal.ZERO) <= 0) {
                throw new IllegalArgumentException("参与收益分成的作者必须设置大于 0 的分成比例");
            }
            sum = sum.add(item.revenueRatio());
        }
        if (sum.compareTo(ONE_HUNDRED) > 0) {
            throw new IllegalArgumentException("参与分成的作者比例总和不能超过 100");
        }
    }

    /**
     * Used only by saveBindings. It converts a missing record or an unknown type into an error
     * before validation starts.
     */
    private Mono<Void> assertTargetExists(String targetType, String targetName) {
        return switch (targetType) {
            case "column" -> client.fetch(Column.class, targetName)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("专栏不存在: " + targetName)))
                .then();
            case "question" -> client.fetch(Question.class, targetName)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("问答不存在: " + targetName)))
                .then();
            case "post" -> client.fetch(Post.class, targetName)
                .switchIfEmpty(Mono.error(new IllegalArgumentException("文章不存在: " + targetName)))
                .then();
            default -> Mono.error(new IllegalArgumentException("不支持的内容类型: " + targetType));
        };
    }

    /**
     * Both spec fields must match exactly, so the normalized type and name must equal the stored
     * values.
     */
    private ListOptions bindingOptions(String targetType, String targetName) {
        return ListOptions.builder()
            .fieldQuery(Queries.and(
                Queries.equal("spec.targetType", targetType),
                Queries.equal("spec.targetName", targetName)))
            .build();
    }

    /**
     * Sorted by display order (or its default), then primary before coauthor at equal order
     * because false sorts before true, then by name. A binding without metadata sorts with an
     * empty name.
     */
    private Comparator<ContentAuthorBinding> bindingComparator() {
        return Comparator.<ContentAuthorBinding>comparingInt(ContentAuthorBinding::getDisplayOrderOrDefault)
            .thenComparing(binding -> !binding.isPrimary())
            .thenComparing(binding -> binding.getMetadata() != null ? binding.getMetadata().getName() : "");
    }

    /**
     * Trimmed and matched case-sensitively. The error message shows the raw input value.
     */
    private String normalizeTargetType(String targetType) {
        String normalizedType = trimToNull(targetType);
        if (!Objects.equals(normalizedType, "column")
            && !Objects.equals(normalizedType, "post")
            && !Objects.equals(normalizedType, "question")) {
            throw new IllegalArgumentException("不支持的内容类型: " + targetType);
        }
        return normalizedType;
    }

    /**
     * Trims the name and rejects null or blank input with an exception.
     */
    private String requireTargetName(String targetName) {
        String normalizedName = trimToNull(targetName);
        if (!StringUtils.hasText(normalizedName)) {
            throw new IllegalArgumentException("目标内容名称不能为空");
        }
        return normalizedName;
    }

    /**
     * The spec owner wins and is returned untrimmed. Only when it is blank is the owner label read
     * and trimmed.
     */
    private String resolvePostOwner(Post post) {
        if (post == null) {
            return null;
        }
        if (post.getSpec() != null && StringUtils.hasText(post.getSpec().getOwner())) {
            return post.getSpec().getOwner();
        }
        if (post.getMetadata() != null
            && post.getMetadata().getLabels() != null) {
            return trimToNull(post.getMetadata().getLabels().get("content.halo.run/owner"));
        }
        return null;
    }

    /**
     * Blank or whitespace-only input becomes null, and anything else is trimmed. Callers therefore
     * test only for null or empty text.
     */
    private String trimToNull(String value) {
        return StringUtils.hasText(value) ? value.trim() : null;
    }

    /**
     * A request item after trimming and defaults, before its profile has been loaded.
     */
    private record NormalizedBindingItem(
        String targetType,
        String authorProfileName,
        String role,
        Integer displayOrder,
        Boolean participatesInRevenue,
        BigDecimal revenueRatio,
        String remark) {
    }

    /**
     * A validated item that adds the target name, the target-author key and the loaded profile
     * needed for writing bindings and updating the mirror.
     */
    private record ResolvedBindingItem(
        String targetType,
        String targetName,
        String authorProfileName,
        String targetAuthorKey,
        String role,
        Integer displayOrder,
        Boolean participatesInRevenue,
        BigDecimal revenueRatio,
        String remark,
        AuthorProfile profile) {
    }
}
